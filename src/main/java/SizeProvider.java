/**
 * getSize returns the constant 8 whatever the instance holds.
 */
public class SizeProvider {

    public int getSize() {
        return 8;
    }
}
