/*
 * Returns whatever object its RandomStorage holds, cast to Random.
 */
package app.random;

import java.util.Random;

public final class PerThreadRandom extends RandomBase {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object e = this.storage.get();
        return (Random) e;
    }
}
