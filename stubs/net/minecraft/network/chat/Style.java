// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Style: click, hover, underline and colour of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only four fields; Minecraft's Style also has bold, italic, font and more.
 */
public record Style(ClickEvent clickEvent, HoverEvent hoverEvent, Boolean underlined, ChatFormatting color) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withClickEvent(ClickEvent event) {
        return new Style(event, hoverEvent, underlined, color);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(clickEvent, event, underlined, color);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(clickEvent, hoverEvent, value, color);
    }

    public Style withColor(ChatFormatting value) {
        return new Style(clickEvent, hoverEvent, underlined, value);
    }
}
