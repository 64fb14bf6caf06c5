// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.GameRules: the game rules of a level (the sleeping one only).
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the sleeping-percentage rule, at the game's default of 100; any other key gives null
 * here.
 */
public class GameRules {
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = new Key<>("playersSleepingPercentage");

    private final Map<Key<?>, Object> rules = new HashMap<>(Map.of(RULE_PLAYERS_SLEEPING_PERCENTAGE, new IntegerValue(100)));

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public record Key<T>(String id) {
    }

    public static class IntegerValue {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, MinecraftServer server) {
            this.value = value;
        }
    }
}
