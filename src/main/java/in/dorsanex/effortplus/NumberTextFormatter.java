/*
 * Rounds the absolute value to whole hundredths, spells the integer part with the recursive spell
 * helper, and appends the remaining hundredths as a second spelled number.
 */
package in.dorsanex.effortplus;

/**
 * Spells a number in English words for number-to-words fields (type 23), grouping by the Indian
 * system (thousand, lakh, crore). Two decimals are kept and spelled after "Point".
 */
public class NumberTextFormatter {

    private static final String[] ONES = {"Zero", "One", "Two", "Three", "Four", "Five", "Six",
            "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen",
            "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty",
            "Seventy", "Eighty", "Ninety"};

    public static String format(double number) {
        // Example: -1234.5 gives 123450 hundredths; 1234 spells "One Thousand Two Hundred Thirty
        // Four" and 50 spells "Fifty", so the result is "Minus One Thousand Two Hundred Thirty
        // Four Point Fifty".
        long hundredths = Math.round(Math.abs(number) * 100);
        // Minus is dropped when the value rounds to zero, so -0.001 prints "Zero".
        StringBuilder sb = new StringBuilder(number < 0 && hundredths > 0 ? "Minus " : "");
        sb.append(spell(hundredths / 100));
        if (hundredths % 100 != 0) {
            // Fractions below ten get a leading Zero, so 2.05 (205 hundredths) prints "Two Point
            // Zero Five".
            sb.append(" Point ").append(hundredths % 100 < 10 ? "Zero " : "").append(spell(hundredths % 100));
        }
        return sb.toString();
    }

    private static String spell(long n) {
        if (n < 20) {
            return ONES[(int) n];
        }
        if (n < 100) {
            return TENS[(int) (n / 10)] + (n % 10 != 0 ? " " + ONES[(int) (n % 10)] : "");
        }
        // Units are tried from largest to smallest. 150000 matches Lakh first: spell(1) + " Lakh"
        // + spell(50000) gives "One Lakh Fifty Thousand". The quotient is spelled recursively, so
        // counts of crore above 99 also work.
        long[] units = {10000000, 100000, 1000, 100};
        String[] names = {"Crore", "Lakh", "Thousand", "Hundred"};
        for (int i = 0; i < units.length; i++) {
            if (n >= units[i]) {
                return spell(n / units[i]) + " " + names[i] + (n % units[i] != 0 ? " " + spell(n % units[i]) : "");
            }
        }
        return "";
    }
}
