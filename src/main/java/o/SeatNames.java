/*
 * Case-insensitive, Unicode-aware pattern: a seat or position word, optional spaces, one captured
 * digit.
 */
package o;

import java.util.regex.Pattern;

/** Os nomes dos apps de posição do banco ("Posição 1", "Posición 2", "Seat 3"); o grupo 2 é o número. */
public final class SeatNames {
    private SeatNames() {}

    public static final Pattern seatPattern =
            Pattern.compile("(?iu)(seat|banco|asiento|posi[çc][ãa]o|posici[óo]n|position)\\s*(\\d).*");
}
