package util;

// Base64 as the update server's manifest gives the package's SHA-1 (the updatecheck's hash).
public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
