/*
 * Each public factory fixes a color, and for success and error also the title, then hands off to
 * createEmbed, which builds a JDA MessageEmbed with only color, title and description set.
 */
package xyz.privalia.wldc.discord;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

/**
 * The embeds of CommandHandler's replies: green for success, red for errors, blue for lists.
 */
public final class EmbedUtils {
    private EmbedUtils() {
    }

    public static MessageEmbed createSuccessEmbed(String message) {
        return createEmbed(Color.GREEN, "Success", message);
    }

    public static MessageEmbed createErrorEmbed(String message) {
        return createEmbed(Color.RED, "Error", message);
    }

    public static MessageEmbed createInfoEmbed(String title, String description) {
        return createEmbed(Color.BLUE, title, description);
    }

    private static MessageEmbed createEmbed(Color color, String title, String description) {
        return new EmbedBuilder().setColor(color).setTitle(title).setDescription(description).build();
    }
}
