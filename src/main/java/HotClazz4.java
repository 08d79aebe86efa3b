/*
 * Does nothing when called, because its call method has an empty body.
 */
import net.valrofen.util.HotClass;

public class HotClazz4 implements HotClass {
    @Override
    public void call() {
    }
}
