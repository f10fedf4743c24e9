/*
 * Formats a Byte as two lowercase hex digits: for example, -1 becomes "ff" and 10 becomes "0a".
 */
package app.vault;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public final class HexByteFormatter implements Function1<Byte, String> {
    @Override
    public String invoke(Byte value) {
        Object[] args = new Object[1];
        args[0] = (Byte) value;
        return String.format("%02x", Arrays.copyOf(args, 1));
    }
}
