/*
 * Builds a reply-count label whose Russian noun form depends on the count's last digits: 21 gives
 * "ответ", 22 gives "ответа", and 12 gives "ответов".
 */
package ru.valvafen.app.ui;

public final class DiscussionLabels {
    private DiscussionLabels() {}

    public static String formatReplyCount(int count) {
        String noun = "ответов";
        int mod100 = count % 100;
        int mod10 = count % 10;
        if (mod100 < 11 || mod100 > 14) {
            if (mod10 == 1) noun = "ответ";
            else if (mod10 >= 2 && mod10 <= 4) noun = "ответа";
        }
        return count + " " + noun;
    }
}
