/*
 * Abstract source that reports a level. The shared instance comes from the platform's default, and
 * DEFAULT forwards to it.
 */
package app.random;

import java.io.Serializable;

import app.platform.Platform;

public abstract class RandomSource {
    private static final RandomSource shared = Platform.instance.defaultRandomSource();
    public static final DefaultRandomSource DEFAULT = new DefaultRandomSource();

    public static final RandomSource getShared() {
        return shared;
    }

    public abstract int getLevel();

    public static final class DefaultRandomSource extends RandomSource implements Serializable {

        private DefaultRandomSource() {

        }

        @Override
        public int getLevel() {
            // Nothing is stored here, so DEFAULT always reports the shared source's current level.
            return getShared().getLevel();
        }
    }

}
