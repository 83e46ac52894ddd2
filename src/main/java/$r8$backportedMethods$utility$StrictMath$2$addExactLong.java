/**
 * An empty public class; it holds no state and defines no behavior.
 */
public class $r8$backportedMethods$utility$StrictMath$2$addExactLong {
}
