// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent: styled text with appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    /** What a player sees: the text, with the command that a clickable part runs. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(text);
        if (style.clickEvent() != null) sb.append("(click: ").append(style.clickEvent().value()).append(')');
        siblings.forEach(sb::append);
        return sb.toString();
    }
}
