/*
 * Runs as a libGDX application that draws particle effects at tap points. loadEffects reads each
 * ".p" effect file from a folder under the app's files directory and pools it under the number in
 * its file name, and setGroup picks which number emit draws from. emit starts effects at a point;
 * render draws them each frame, stops their spawning after 200 ms, frees finished ones and tells
 * the ReadyCallback once all have ended. create must run before render or emit, since it builds
 * the batch, camera and pools.
 */
package com.calrevex.coloring.pixpaint.opengl;

import android.content.Context;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Array;
import com.crashlytics.android.Crashlytics;
import com.logger.util.Logger;
import com.calrevex.coloring.pixpaint.PixPaintApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class TapEffectController implements ApplicationListener {


    /**
     * Screen point with y measured from the top; emit flips it into libGDX's bottom-up
     * coordinates.
     */
    public static class Point2 {
        private float x, y;

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    private Context context;
    private OrthographicCamera camera;
    /**
     * Volatile so a value written by setGroup on one thread is seen by emit on another.
     */
    private volatile int group = 1;
    private SpriteBatch batch;
    /**
     * Keyed by the number in the effect's file name, so "3.p" loads under group 3.
     */
    private Map<Integer, List<ParticleEffectPool>> effectsByGroup = new HashMap<>();
    private Array<ParticleEffectPool.PooledEffect> activeEffects = new Array<>();
    private ShapeRenderer shapeRenderer;
    /**
     * Start time per effect; the entry is removed once allowCompletion is called, so that call
     * happens only once per effect.
     */
    private ConcurrentHashMap<ParticleEffectPool.PooledEffect, Long> effectStartTimes = new ConcurrentHashMap<>();

    private String effectDir;
    /**
     * Set whenever render draws an effect, so onEffectsFinished fires once when the last one ends
     * and not on every idle frame.
     */
    private boolean hadEffects;
    private EffectDirection direction = EffectDirection.FLOAT;
    private ReadyCallback listener;


    public TapEffectController(Context context, String effectDir){
        this.context = context;
        this.effectDir = effectDir;
    }

    public void setListener(ReadyCallback listener){
        this.listener = listener;
    }

    public void setGroup(int group) {
            this.group = group;
    }
    @Override
    public void create() {
        shapeRenderer = new ShapeRenderer();
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        // y-up camera sized to the screen, so one world unit is one pixel.
        camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        loadEffects();
    }

    @Override
    public void render() {
        if (Gdx.app == null || Gdx.graphics == null)
            return;
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        float delta = Gdx.graphics.getDeltaTime();

        batch.begin();
        // Walking backwards lets removeIndex(i) run without shifting entries not yet visited.
        for (int i = activeEffects.size - 1; i >= 0; i--) {
            try {
                hadEffects = true;
                ParticleEffectPool.PooledEffect effect = activeEffects.get(i);
                effect.draw(batch, delta);
                Long start = effectStartTimes.get(effect);
                // allowCompletion stops new particles while existing ones play out. Example:
                // started at 1000 ms, a frame at 1250 ms sees 250 > 200 and stops it.
                if (start != null && System.currentTimeMillis() - start > 200) {
                    effect.allowCompletion();
                    effectStartTimes.remove(effect);
                }

                if (effect.isComplete()) {
                    // free returns the effect to its pool so a later obtain can reuse it.
                    effect.free();
                    activeEffects.removeIndex(i);
                }
            } catch (Exception e) {
            }
        }
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (activeEffects.size == 0 && hadEffects && listener != null){
            listener.onEffectsFinished();
            hadEffects = false;
        }

    }

    /**
     * Clears everything first, then loads each ".p" file; returns false if the folder is missing
     * or any load fails. A name that is not a plain integer before ".p" makes Integer.valueOf
     * throw, which also returns false, keeping groups loaded before it.
     */
    public boolean loadEffects(){
        clearAll();
        File root = PixPaintApplication.appContext.getFilesDir();
        File dir = new File(root.getAbsolutePath() + File.separator + effectDir);
        if (dir == null)
            return false;
        if (!dir.exists())
            return false;
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.getName().endsWith(".p")){
                    continue;
                }
                ArrayList<ParticleEffectPool> pools = new ArrayList<>();
                ParticleEffect particleEffect = new ParticleEffect();
                particleEffect.load(Gdx.files.absolute(file.getAbsolutePath()), Gdx.files.absolute(dir.getAbsolutePath()));
                // Pool starts with room for 4 free effects and keeps at most 6.
                ParticleEffectPool pool = new ParticleEffectPool(particleEffect, 4, 6);

                pools.add(pool);
                // A later file mapping to the same number replaces the earlier list.
                effectsByGroup.put(Integer.valueOf(file.getName().replace(".p", "")), pools);
            }
        } catch (Exception e) {
            Logger.log(e.getLocalizedMessage());
            Crashlytics.logException(e);
            return false;
        }
        return true;
    }

    public void emit(Point2 point) {
        // The check runs before adding, so with one pool per group the active count can reach
        // seven.
        if (activeEffects.size > 6)
            return;
        if (effectsByGroup.size() == 0)
            return;
        try {
            // If the current group has no effects, get returns null and the loop throws. The catch
            // swallows it and nothing is emitted.
            List<ParticleEffectPool> pools = effectsByGroup.get(group);
            for (ParticleEffectPool pool : pools) {
                ParticleEffectPool.PooledEffect effect = pool.obtain();
                // FLOAT and any other value place the effect at the tap point; TOP and BOTTOM
                // ignore the point and use the left edge.
                switch (direction){
                    case TOP:
                        effect.setPosition(0, Gdx.graphics.getHeight());
                        break;
                    case BOTTOM:
                        effect.setPosition(0, 0);
                        break;
                    case FLOAT:
                        // Flips y from top-down to bottom-up: a tap at y 300 on a 1920-pixel-high
                        // screen becomes 1620.
                        effect.setPosition(point.getX(), Gdx.graphics.getHeight() - point.getY());
                        break;
                    default:
                        effect.setPosition(point.getX(), Gdx.graphics.getHeight() - point.getY());
                }
                activeEffects.add(effect);
                checkEffect(effect);
                effect.start();
                // The start time is what render's 200 ms check reads.
                effectStartTimes.put(effect, System.currentTimeMillis());
            }
        }catch (Exception ex){

        }
    }

    // Picks a random emitter of the effect; the result is not used further.
    private void checkEffect(ParticleEffectPool.PooledEffect effect) {
        if (effect == null)
            return;
        if (effect.getEmitters() == null || effect.getEmitters().size <= 0)
            return;
        int index;
        if (effect.getEmitters().size > 1) {
            index = new Random().nextInt(effect.getEmitters().size);
        } else {
            index = 0;
        }

        ParticleEmitter emitter = effect.getEmitters().get(index);
        if (emitter != null) {

        }
    }

    @Override
    public void resize(int width, int height) {
        if (camera != null && Gdx.graphics != null) {
            // Uses Gdx.graphics dimensions rather than the width and height arguments.
            camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

        try {
            clearAll();
            if (batch != null) {
                batch.dispose();
            }

            if (shapeRenderer != null) {
                shapeRenderer.dispose();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Disposes active effects, clears every pool and empties all three collections; used before
     * reloading and on dispose.
     */
    private void clearAll() {
        for (ParticleEffectPool.PooledEffect effect : activeEffects) {
            effect.dispose();
        }
        for (List<ParticleEffectPool> list : effectsByGroup.values()){
            for (ParticleEffectPool pool : list){
                pool.clear();
            }
        }
        effectsByGroup.clear();
        activeEffects.clear();
        effectStartTimes.clear();
    }

    enum EffectDirection{
        FLOAT,
        TOP,
        BOTTOM;
    }
}
