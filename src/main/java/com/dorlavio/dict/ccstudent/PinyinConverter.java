/*
 * Turns numbered pinyin such as "ni3 hao3" into text in which the tone letter of each syllable is
 * swapped for a character from a fixed per-letter, per-tone mapping. toToneMarks splits the input
 * at each digit and hands each digit-terminated chunk to convertSyllable. That method peels off an
 * initial from the initials list and looks the rest up in the lazily built syllableTable to find
 * which letter takes the tone. It then replaces that letter through replaceChar, or through
 * replaceCodePoint for a capital A, E or O with tones 1 to 4. syllableTable and initials are
 * static and shared by all calls.
 */
package com.dorlavio.dict.ccstudent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PinyinConverter {
    /**
     * Built on the first toToneMarks call and reused afterwards. Lookup is by exact match and each
     * final appears once, so entry order does not change results.
     */
    private static ArrayList<FinalEntry> syllableTable = null;
    /**
     * Order matters: the search stops at the first entry that prefixes the syllable, so "zh", "ch"
     * and "sh" must come before "z", "c" and "s". "zhang" then yields "zh" + "ang" rather than "z"
     * + "hang".
     */
    private static String[] initials = new String[]{"zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"};
    private static int initialCount = initials.length;

    public PinyinConverter() {
    }

    /**
     * Returns the concatenated conversions, one per digit in numbered; an empty string gives "",
     * and any characters after the last digit are dropped.
     */
    public static String toToneMarks(String numbered) {
        ArrayList<FinalEntry> table;
        // Fills the shared table once; later calls skip this block.
        if (syllableTable == null) {
            syllableTable = new ArrayList<>();
            table = syllableTable;
            // The number is the 1-based index of the marked letter in the final: "uang" with 2
            // marks 'a', and "iu" with 2 marks 'u'.
            FinalEntry entry = new FinalEntry("uang", 2);
            table.add(entry);
            entry = new FinalEntry("ueng", 2);
            table.add(entry);
            entry = new FinalEntry("iang", 2);
            table.add(entry);
            entry = new FinalEntry("iong", 2);
            table.add(entry);
            entry = new FinalEntry("ing", 1);
            table.add(entry);
            entry = new FinalEntry("uai", 2);
            table.add(entry);
            entry = new FinalEntry("ang", 1);
            table.add(entry);
            entry = new FinalEntry("eng", 1);
            table.add(entry);
            entry = new FinalEntry("ong", 1);
            table.add(entry);
            entry = new FinalEntry("ian", 2);
            table.add(entry);
            entry = new FinalEntry("iao", 2);
            table.add(entry);
            entry = new FinalEntry("uan", 2);
            table.add(entry);
            entry = new FinalEntry("van", 2);
            table.add(entry);
            entry = new FinalEntry("er", 1);
            table.add(entry);
            entry = new FinalEntry("ai", 1);
            table.add(entry);
            entry = new FinalEntry("ei", 1);
            table.add(entry);
            entry = new FinalEntry("ao", 1);
            table.add(entry);
            entry = new FinalEntry("ou", 1);
            table.add(entry);
            entry = new FinalEntry("an", 1);
            table.add(entry);
            entry = new FinalEntry("en", 1);
            table.add(entry);
            entry = new FinalEntry("ua", 2);
            table.add(entry);
            entry = new FinalEntry("ve", 2);
            table.add(entry);
            entry = new FinalEntry("uo", 2);
            table.add(entry);
            entry = new FinalEntry("ue", 2);
            table.add(entry);
            entry = new FinalEntry("ui", 2);
            table.add(entry);
            entry = new FinalEntry("vi", 2);
            table.add(entry);
            entry = new FinalEntry("ia", 2);
            table.add(entry);
            entry = new FinalEntry("ie", 2);
            table.add(entry);
            entry = new FinalEntry("iu", 2);
            table.add(entry);
            entry = new FinalEntry("iv", 2);
            table.add(entry);
            entry = new FinalEntry("in", 1);
            table.add(entry);
            entry = new FinalEntry("un", 1);
            table.add(entry);
            entry = new FinalEntry("vn", 1);
            table.add(entry);
            entry = new FinalEntry("a", 1);
            table.add(entry);
            entry = new FinalEntry("o", 1);
            table.add(entry);
            entry = new FinalEntry("e", 1);
            table.add(entry);
            entry = new FinalEntry("i", 1);
            table.add(entry);
            entry = new FinalEntry("u", 1);
            table.add(entry);
            entry = new FinalEntry("v", 1);
            table.add(entry);
            entry = new FinalEntry("%", 1);
            table.add(entry);
            entry = new FinalEntry("m", 1);
            table.add(entry);
            entry = new FinalEntry("ng", 1);
            table.add(entry);
            entry = new FinalEntry("n", 1);
            table.add(entry);
        }

        // Accumulates the result; stays "" when numbered holds no digit.
        String converted = "";
        String withSpace;
        // Start of the chunk not yet consumed; each digit closes a chunk that ends with and
        // includes that digit.
        int start = 0;

        String chunk;
        String trimmed;
        // every syllable ends with its tone digit
        for (int index = 0; index < numbered.length(); ++index) {
            char ch = numbered.charAt(index);
            if (ch >= '0' && ch <= '9') {
                chunk = numbered.substring(start, index + 1);
                start = index + 1;
                trimmed = chunk.trim();
                // Because the chunk ends in a digit, trimming only shortens it when it had leading
                // white space, and that gap is kept as one space. For "ni3 hao3", the second chunk
                // " hao3" becomes "hao3" and gets a space before it.
                if (trimmed.length() < chunk.length()) {
                    withSpace = converted + " ";
                } else {
                    withSpace = converted;
                }

                // A digit with no letters before it, such as the second digit of "a12", yields the
                // chunk "2", and convertSyllable throws on its empty letter string.
                converted = withSpace + convertSyllable(trimmed);
            }
        }

        return converted;
    }


    /**
     * Returns text with the char at position replaced by replacement; position must satisfy 0 <=
     * position < text.length(), or substring throws.
     */
    private static String replaceChar(String text, int position, char replacement) {
        String head = text.substring(0, position);
        text = text.substring(position + 1);
        return head + replacement + text;
    }

    // builds the replacement from a UTF-16 code unit prefixed with a byte order mark
    private static String replaceCodePoint(String text, int position, int codePoint) {
        // Same splice as replaceChar, but the inserted text is decoded from bytes.
        String head = text.substring(0, position);
        text = text.substring(position + 1);
        // Only the low 16 bits of codePoint are used, low byte first: 4660 gives bytes 52 then 18.
        // The "unicode" charset reads the leading mark, which selects little-endian order to
        // match.
        byte[] bytes = new byte[]{-1, -2, (byte) (codePoint & 255), (byte) (codePoint >> 8 & 255)};
        // Decoded with the platform default charset as a fallback, which is kept only if the named
        // charset is rejected.
        String replacement = new String(bytes);
        try {
            replacement = new String(bytes, "unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return head + replacement + text;
    }

    /**
     * Converts one non-empty chunk ending in a tone digit into an optional prefix, an initial and
     * a marked final; returns null when the chunk does not end in a digit.
     */
    private static String convertSyllable(String syllable) {
        char first = syllable.charAt(0);
        String body;
        // Only one leading mark is handled: after a comma, the '’'/'-' test below still checks the
        // original first character, so it fails.
        if (first == ',') {
            body = syllable.substring(1);
        } else {
            body = syllable;
        }

        String prefix = "";
        // An apostrophe or hyphen is moved out of the body and put back unchanged in front of the
        // result.
        if (first == '’' || first == '-') {
            body = body.substring(1);
            prefix = String.valueOf(first);
        }

        int length = body.length();
        char last = body.charAt(length - 1);
        if (last >= '0' && last <= '9') {
            // Tone may be 0 to 9; only 0 to 4 (and 5 for 'v') change a letter, and higher digits
            // are simply removed.
            int tone = last - '0';
            String letters = body.substring(0, length - 1);
            char firstLetter = letters.charAt(0);
            boolean capitalized;
            // A capital letter is lowered for matching and restored on the initial, or on the
            // vowel if the syllable starts with A, E or O.
            if (firstLetter >= 'A' && firstLetter <= 'Z') {
                capitalized = true;
            } else {
                capitalized = false;
            }

            boolean capitalVowel = false;
            // No initial starts with A, E or O, so for these the capital belongs to the vowel and
            // is restored by the vowel switch below, not on the initial.
            if (capitalized && ('A' == firstLetter || 'E' == firstLetter || 'O' == firstLetter)) {
                capitalVowel = true;
            }

            // Matching is done in lower case; only the initial or a leading A, E or O gets its
            // capital back, so in "Ng2" the capital is lost.
            String pinyin = letters.toLowerCase();
            boolean umlautE;
            // Only the whole syllables "lve" and "nve" set this; the 'v' before the marked 'e' is
            // then replaced too, after the tone switch.
            if (!pinyin.equals("lve") && !pinyin.equals("nve")) {
                umlautE = false;
            } else {
                umlautE = true;
            }

            boolean neutralNv;
            // Neutral "nv" is special-cased: its 'v' ends up as '®' instead of the usual tone-0
            // 'v' character.
            if (pinyin.equals("nv") && tone == 0) {
                neutralNv = true;
            } else {
                neutralNv = false;
            }

            String remainder = "";
            String initial = "";
            String matchedInitial = "";

            // An initial is used only when it is followed by a letter other than 'g'. So
            // "ng" and a lone "n" or "m" stay whole and are matched as finals.
            for (int index = 0; index < initialCount; ++index) {
                int initialLength = initials[index].length();
                if (initialLength > pinyin.length()) {
                    continue;
                }

                String head = pinyin.substring(0, initialLength);
                if (!head.equals(initials[index])) {
                    continue;
                }

                // next stays 0 when the initial would consume the whole syllable, so a lone "n" or
                // "m" is never split.
                char next = 0;
                if (pinyin.length() > initialLength) {
                    next = pinyin.charAt(initialLength);
                }

                // A following 'g' blocks the split, so "ng2" keeps "ng" as its final; "nga1" also
                // stays unsplit and finds no final.
                if (next != 0 && next != 'g') {
                    matchedInitial = head;
                    initial = initials[index];
                    remainder = pinyin.substring(initialLength);
                    // Because initial equals initials[index] here, this index is 0 and picks the
                    // initial's first letter.
                    char initialFirst = initial.charAt(initial.length() - initialLength);
                    // The capital moves to the initial's first letter: "Zhang1" keeps "Zh" in
                    // front of the marked "ang".
                    if (capitalized && !capitalVowel && initialFirst >= 'a' && initialFirst <= 'z') {
                        String upper = String.valueOf(initialFirst).toUpperCase();
                        if (initial.length() > 1) {
                            initial = upper + initial.substring(1);
                        } else {
                            initial = upper;
                        }
                    }
                }
                // the first initial that prefixes the syllable ends the search, even when it is not used
                break;
            }

            // When an initial was used, only the remainder is looked up as the final; otherwise
            // the whole syllable is looked up.
            if (matchedInitial.length() != 0) {
                pinyin = remainder;
            }

            int index = 0;

            int position;
            // Linear exact-match search of the table; position gets the entry's index, or -1 when
            // nothing matches.
            while (true) {
                if (index < syllableTable.size()) {
                    if (!pinyin.equals(syllableTable.get(index).finalSuffix)) {
                        ++index;
                        continue;
                    }

                    position = syllableTable.get(index).finalPosition;
                    break;
                }

                position = -1;
                break;
            }

            char toneVowel;
            if (position != -1) {
                toneVowel = pinyin.charAt(position - 1);
            } else {
                // '0' matches no case below, so an unknown final leaves the letters unmarked:
                // "xyz1" returns "xyz".
                toneVowel = '0';
            }

            // Each case swaps the letter at index position - 1 for the character listed under its
            // tone, and a tone with no case leaves the letter as it is. For "hao3", the initial
            // "h" leaves "ao", whose entry gives 1, so the 'a' at index 0 is replaced by the
            // tone-3 character of the lower-case 'a' group.
            switch (toneVowel) {
                // '%' is a final of its own in the table and is swapped like a vowel.
                case '%':
                    switch (tone) {
                        case 0:
                            pinyin = replaceChar(pinyin, position - 1, 'ç');
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, 'è');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, 'é');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, 'ê');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, 'ë');
                    }
                    break;
                case 'a':
                    // Capital forms apply only when the tone letter is the first of the syllable,
                    // as in "Ai4"; tone 0 just restores the plain capital.
                    if (capitalVowel && 1 == position) {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, 'A');
                                break;
                            case 1:
                                // Capital vowels with tones 1 to 4 take their replacement from
                                // replaceCodePoint instead of a char literal.
                                pinyin = replaceCodePoint(pinyin, position - 1, 7424);
                                break;
                            case 2:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7425);
                                break;
                            case 3:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7426);
                                break;
                            case 4:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7427);
                                break;
                        }
                    } else {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, '¨');
                                break;
                            case 1:
                                pinyin = replaceChar(pinyin, position - 1, '©');
                                break;
                            case 2:
                                pinyin = replaceChar(pinyin, position - 1, 'ª');
                                break;
                            case 3:
                                pinyin = replaceChar(pinyin, position - 1, '«');
                                break;
                            case 4:
                                pinyin = replaceChar(pinyin, position - 1, '¬');
                        }
                    }
                    break;
                case 'e':
                    if (capitalVowel && 1 == position) {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, 'E');
                                break;
                            case 1:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7428);
                                break;
                            case 2:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7429);
                                break;
                            case 3:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7430);
                                break;
                            case 4:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7431);
                        }
                    } else {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, '#');
                                break;
                            case 1:
                                pinyin = replaceChar(pinyin, position - 1, '$');
                                break;
                            case 2:
                                pinyin = replaceChar(pinyin, position - 1, '+');
                                break;
                            case 3:
                                pinyin = replaceChar(pinyin, position - 1, '0');
                                break;
                            case 4:
                                pinyin = replaceChar(pinyin, position - 1, '1');
                        }
                    }
                    break;
                // Tone 0 and any digit above 4 leave 'i' as it is.
                case 'i':
                    switch (tone) {
                        case 0:
                        default:
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, '²');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, '/');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, '*');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, '\\');
                    }
                    break;
                case 'm':
                    switch (tone) {
                        // Tone 0 writes back the same letter, so neutral "m" and "n" stay
                        // unchanged.
                        case 0:
                            pinyin = replaceChar(pinyin, position - 1, 'm');
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, 'Ç');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, 'È');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, 'É');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, 'Ê');
                    }
                    break;
                case 'n':
                    switch (tone) {
                        case 0:
                            pinyin = replaceChar(pinyin, position - 1, 'n');
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, 'Ë');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, 'Ì');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, 'Í');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, 'Î');
                    }
                    break;
                case 'o':
                    if (capitalVowel && 1 == position) {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, 'O');
                                break;
                            case 1:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7432);
                                break;
                            case 2:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7433);
                                break;
                            case 3:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7434);
                                break;
                            case 4:
                                pinyin = replaceCodePoint(pinyin, position - 1, 7435);
                        }
                    } else {
                        switch (tone) {
                            case 0:
                                pinyin = replaceChar(pinyin, position - 1, '2');
                                break;
                            case 1:
                                pinyin = replaceChar(pinyin, position - 1, '3');
                                break;
                            case 2:
                                pinyin = replaceChar(pinyin, position - 1, '4');
                                break;
                            case 3:
                                pinyin = replaceChar(pinyin, position - 1, '5');
                                break;
                            case 4:
                                pinyin = replaceChar(pinyin, position - 1, '6');
                        }
                    }
                    break;
                case 'u':
                    switch (tone) {
                        case 0:
                            pinyin = replaceChar(pinyin, position - 1, '7');
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, '8');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, '9');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, '<');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, '=');
                    }
                    break;
                case 'v':
                    switch (tone) {
                        case 0:
                            pinyin = replaceChar(pinyin, position - 1, '>');
                            break;
                        case 1:
                            pinyin = replaceChar(pinyin, position - 1, '?');
                            break;
                        case 2:
                            pinyin = replaceChar(pinyin, position - 1, '¯');
                            break;
                        case 3:
                            pinyin = replaceChar(pinyin, position - 1, '°');
                            break;
                        case 4:
                            pinyin = replaceChar(pinyin, position - 1, '±');
                            break;
                        // Only 'v' has a case for tone 5.
                        case 5:
                            pinyin = replaceChar(pinyin, position - 1, '®');
                    }
                    break;
                default:
                    break;
            }

            // Runs after the tone switch and overwrites the letter before the tone letter: "lve4"
            // has final "ve" with position 2, so index 0, the 'v', becomes '®'.
            if (umlautE) {
                pinyin = replaceChar(pinyin, position - 2, '®');
            }

            String marked = pinyin;
            // For "nv" with tone 0, the final "v" has position 1, so this overwrites the tone-0
            // replacement written above at index 0.
            if (neutralNv) {
                marked = replaceChar(pinyin, position - 1, '®');
            }

            // The prefix '’' or '-' comes first, then the possibly capitalised initial, then the
            // marked final.
            return prefix + initial + marked;
        } else {
            // Reached when the chunk has no trailing digit; toToneMarks never passes such a chunk.
            return null;
        }
    }
}
