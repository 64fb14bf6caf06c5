// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting: text colours.
package net.minecraft;

public enum ChatFormatting {
    RED
}
