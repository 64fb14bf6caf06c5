// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ClickEvent: what clicking a text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND }
}
