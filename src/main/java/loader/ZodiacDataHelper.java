/*
 * A stateless class with only a public no-argument constructor.
 */
package loader;

/**
 * Constructed by Horoscope12TemplateActivity while it prepares a download; it holds no state.
 */
public class ZodiacDataHelper {

    public ZodiacDataHelper() {
    }
}
