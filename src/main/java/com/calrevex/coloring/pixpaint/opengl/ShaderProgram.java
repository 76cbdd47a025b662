package com.calrevex.coloring.pixpaint.opengl;

import android.content.Context;
import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * The two GL programs of the painting view. The picture program draws the quad: either a base
 * texture faded by an alpha, or the palette pass, which colours painted cells from the colour
 * layout and, while painting, shows wrong cells faded and shades the unpainted cells of the
 * selected group. The paint program draws the grid lines and the digit points. Both take the
 * vertex position at attribute 0, and each setter makes its program current.
 */
public class ShaderProgram {

    private static final String TAG = "ShaderProgram";

    private static final int POS_ATTRIB = 0;
    private static final int TEX_COORD_ATTRIB = 1;

    private static final String PICTURE_VERTEX =
            "attribute vec2 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "uniform mat4 u_MvpMatrix;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = u_MvpMatrix * vec4(a_Position, 0.0, 1.0);\n"
            + "  v_TexCoord = a_TexCoord;\n"
            + "}\n";

    // A palette texel holds a group value v as blue = v % 256 and green = v / 256; its colour is
    // at column v % 128, row v / 128 of the 128x128 layout texture.
    private static final String PICTURE_FRAGMENT =
            "precision mediump float;\n"
            + "varying vec2 v_TexCoord;\n"
            + "uniform float u_Mode;\n"
            + "uniform sampler2D u_Base;\n"
            + "uniform float u_BaseAlpha;\n"
            + "uniform sampler2D u_Painted;\n"
            + "uniform sampler2D u_Region;\n"
            + "uniform sampler2D u_Layout;\n"
            + "uniform float u_PaintedAlpha;\n"
            + "uniform float u_HighlightAlpha;\n"
            + "uniform float u_Highlight;\n"
            + "uniform vec2 u_Selected;\n"
            + "vec2 layoutCell(vec4 t) {\n"
            + "  float b = floor(t.b * 255.0 + 0.5);\n"
            + "  float g = floor(t.g * 255.0 + 0.5);\n"
            + "  return vec2(mod(b, 128.0), g * 2.0 + floor(b / 128.0));\n"
            + "}\n"
            + "void main() {\n"
            + "  if (u_Mode < 0.5) {\n"
            + "    vec4 c = texture2D(u_Base, v_TexCoord);\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * clamp(u_BaseAlpha, 0.0, 1.0));\n"
            + "    return;\n"
            + "  }\n"
            + "  vec4 p = texture2D(u_Painted, v_TexCoord);\n"
            + "  vec4 r = texture2D(u_Region, v_TexCoord);\n"
            + "  vec2 pc = layoutCell(p);\n"
            + "  vec2 rc = layoutCell(r);\n"
            + "  vec4 color = vec4(0.0);\n"
            + "  if (p.a > 0.5) {\n"
            + "    vec4 c = texture2D(u_Layout, (pc + 0.5) / 128.0);\n"
            + "    if (pc == rc) {\n"
            + "      color = vec4(c.rgb, u_PaintedAlpha);\n"
            + "    } else if (u_Highlight > 0.5) {\n"
            + "      color = vec4(c.rgb, u_PaintedAlpha * 0.5);\n"
            + "    }\n"
            + "  } else if (u_Highlight > 0.5 && r.a > 0.5 && rc == u_Selected) {\n"
            + "    color = vec4(0.5, 0.5, 0.5, u_HighlightAlpha * 0.5);\n"
            + "  }\n"
            + "  gl_FragColor = color;\n"
            + "}\n";

    private static final String PAINT_VERTEX =
            "attribute vec2 a_Position;\n"
            + "uniform mat4 u_MvpMatrix;\n"
            + "uniform float u_PointSize;\n"
            + "void main() {\n"
            + "  gl_Position = u_MvpMatrix * vec4(a_Position, 0.0, 1.0);\n"
            + "  gl_PointSize = u_PointSize;\n"
            + "}\n";

    // Lines are grey; points show the bound digit texture, whose image fills u_TexScale of it.
    private static final String PAINT_FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform float u_UseTexture;\n"
            + "uniform vec2 u_TexScale;\n"
            + "uniform float u_Alpha;\n"
            + "void main() {\n"
            + "  if (u_UseTexture > 0.5) {\n"
            + "    vec4 c = texture2D(u_Texture, gl_PointCoord * u_TexScale);\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * u_Alpha);\n"
            + "  } else {\n"
            + "    gl_FragColor = vec4(0.6, 0.6, 0.6, u_Alpha);\n"
            + "  }\n"
            + "}\n";

    private final int pictureProgram;
    private final int paintProgram;

    private final int uPictureMvp;
    private final int uMode;
    private final int uBaseAlpha;
    private final int uPaintedAlpha;
    private final int uHighlightAlpha;
    private final int uHighlight;
    private final int uSelected;

    private final int uPaintMvp;
    private final int uPointSize;
    private final int uUseTexture;
    private final int uTexScale;
    private final int uAlpha;

    public ShaderProgram(Context context) {
        pictureProgram = link(PICTURE_VERTEX, PICTURE_FRAGMENT);
        uPictureMvp = glGetUniformLocation(pictureProgram, "u_MvpMatrix");
        uMode = glGetUniformLocation(pictureProgram, "u_Mode");
        uBaseAlpha = glGetUniformLocation(pictureProgram, "u_BaseAlpha");
        uPaintedAlpha = glGetUniformLocation(pictureProgram, "u_PaintedAlpha");
        uHighlightAlpha = glGetUniformLocation(pictureProgram, "u_HighlightAlpha");
        uHighlight = glGetUniformLocation(pictureProgram, "u_Highlight");
        uSelected = glGetUniformLocation(pictureProgram, "u_Selected");
        glUseProgram(pictureProgram);
        glUniform1i(glGetUniformLocation(pictureProgram, "u_Base"), 0);
        glUniform1i(glGetUniformLocation(pictureProgram, "u_Painted"), 1);
        glUniform1i(glGetUniformLocation(pictureProgram, "u_Region"), 2);
        glUniform1i(glGetUniformLocation(pictureProgram, "u_Layout"), 3);

        paintProgram = link(PAINT_VERTEX, PAINT_FRAGMENT);
        uPaintMvp = glGetUniformLocation(paintProgram, "u_MvpMatrix");
        uPointSize = glGetUniformLocation(paintProgram, "u_PointSize");
        uUseTexture = glGetUniformLocation(paintProgram, "u_UseTexture");
        uTexScale = glGetUniformLocation(paintProgram, "u_TexScale");
        uAlpha = glGetUniformLocation(paintProgram, "u_Alpha");
        glUseProgram(paintProgram);
        glUniform1i(glGetUniformLocation(paintProgram, "u_Texture"), 0);
    }

    private static int link(String vertexSource, String fragmentSource) {
        int program = glCreateProgram();
        glAttachShader(program, compile(GL_VERTEX_SHADER, vertexSource));
        glAttachShader(program, compile(GL_FRAGMENT_SHADER, fragmentSource));
        glBindAttribLocation(program, POS_ATTRIB, "a_Position");
        glBindAttribLocation(program, TEX_COORD_ATTRIB, "a_TexCoord");
        glLinkProgram(program);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getPosAttrib() {
        return POS_ATTRIB;
    }

    public int getTexCoordAttrib() {
        return TEX_COORD_ATTRIB;
    }

    public void setMvpMatrix(float[] matrix) {
        glUseProgram(pictureProgram);
        glUniformMatrix4fv(uPictureMvp, 1, false, matrix, 0);
    }

    public void setPaintMvpMatrix(float[] matrix) {
        glUseProgram(paintProgram);
        glUniformMatrix4fv(uPaintMvp, 1, false, matrix, 0);
    }

    /**
     * The group whose unpainted cells are shaded, by its place in the colour layout.
     */
    public void setSelectedGroup(int row, int col) {
        glUseProgram(pictureProgram);
        glUniform2f(uSelected, col, row);
    }

    /**
     * Alpha of the grid lines and digits; the following paint draw is lines.
     */
    public void setAlpha(float alpha) {
        glUseProgram(paintProgram);
        glUniform1f(uAlpha, alpha);
        glUniform1f(uUseTexture, 0f);
    }

    /**
     * The following paint draw is points of the given size showing the texture.
     */
    public void bindPaintTexture(GlTexture texture, float pointSize) {
        glUseProgram(paintProgram);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture.textureId);
        glUniform1f(uPointSize, pointSize);
        glUniform2f(uTexScale, (float) texture.width / texture.textureSize, (float) texture.height / texture.textureSize);
        glUniform1f(uUseTexture, 1f);
    }

    /**
     * The following quad shows the texture at the given alpha (clamped to 0..1).
     */
    public void bindBaseTexture(GlTexture texture, float alpha) {
        glUseProgram(pictureProgram);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture.textureId);
        glUniform1f(uMode, 0f);
        glUniform1f(uBaseAlpha, alpha);
    }

    /**
     * The following quad is the palette pass: painted cells in their group's colour at
     * paintedAlpha; with highlight, wrong cells at half that and the selected group's unpainted
     * cells shaded by highlightAlpha.
     */
    public void bindTextures(PaletteTexture painted, PaletteTexture region, PixelTexture layout,
                             float paintedAlpha, float highlightAlpha, boolean highlight) {
        glUseProgram(pictureProgram);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, painted.textureId);
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, region.textureId);
        glActiveTexture(GL_TEXTURE3);
        glBindTexture(GL_TEXTURE_2D, layout.textureId);
        glActiveTexture(GL_TEXTURE0);
        glUniform1f(uMode, 1f);
        glUniform1f(uPaintedAlpha, paintedAlpha);
        glUniform1f(uHighlightAlpha, highlightAlpha);
        glUniform1f(uHighlight, highlight ? 1f : 0f);
    }
}
