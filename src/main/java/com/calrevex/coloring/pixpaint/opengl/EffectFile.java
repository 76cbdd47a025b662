package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.Color;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.utils.Array;
import com.calrevex.coloring.pixpaint.PixPaintApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The tap sparkle of one colour group: a libGDX particle effect written to
 * <filesDir>/<imageKey>/<group>.p, a short burst of star.png particles (the image beside it) in
 * the group's colour. TapEffectController loads these files and plays the selected group's one.
 */
public class EffectFile {

    private final int group;
    private final int color;
    private final String imageKey;

    public EffectFile(int group, int color, String imageKey) {
        this.group = group;
        this.color = color;
        this.imageKey = imageKey;
    }

    public void write() throws IOException {
        File dir = new File(PixPaintApplication.appContext.getFilesDir(), imageKey);
        dir.mkdirs();

        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setName(String.valueOf(group));
        emitter.setMaxParticleCount(12);
        // About 12 particles in 200 ms, each living 300 to 600 ms.
        emitter.getDuration().setLow(200);
        emitter.getEmission().setHigh(60);
        emitter.getLife().setHigh(300, 600);
        emitter.getXScale().setHigh(16, 32);
        emitter.getVelocity().setActive(true);
        emitter.getVelocity().setHigh(60, 180);
        emitter.getAngle().setActive(true);
        emitter.getAngle().setHigh(0, 360);
        emitter.getTint().setColors(new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f});
        // Fades out over each particle's life.
        emitter.getTransparency().setHigh(1);
        emitter.getTransparency().setScaling(new float[]{1, 0});
        emitter.getTransparency().setTimeline(new float[]{0, 1});
        emitter.setImagePaths(Array.with("star.png"));

        ParticleEffect effect = new ParticleEffect();
        effect.getEmitters().add(emitter);
        try (Writer writer = new FileWriter(new File(dir, group + ".p"))) {
            effect.save(writer);
        }
    }
}
