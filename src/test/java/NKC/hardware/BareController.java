package NKC.hardware;

import NKC.Controller;

import sun.reflect.ReflectionFactory;

/**
 * The cards reach their panels through the Controller's fields, but its constructor starts the
 * whole program; the tests take a Controller whose constructor never ran.
 */
public final class BareController {

    private BareController() {
    }

    public static Controller create() throws ReflectiveOperationException {
        return (Controller) ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(Controller.class, Object.class.getDeclaredConstructor())
                .newInstance();
    }
}
