/*
 * Base for the Robolectric tests: it runs with native graphics and owns one Phone per test. It
 * also provides the command runner, access to the game object's private fields by name, and a
 * polling wait. Fields are looked up by string, so renaming one in the game fails tests at run
 * time with AssertionError, not at compile time.
 */
package com.obnotix.thespacepanic;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Drives MainActivity through the start's own steps; reads the game's private state where nothing else shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {
    /**
     * JUnit builds one instance per test method, so every test gets its own Phone.
     */
    protected final Phone phone = new Phone();

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The game's main preferences file; other files, such as the usage-metrics one, are read
     * through prefs(name).
     */
    protected static SharedPreferences prefs() { return prefs("thespace_panic"); }

    /** A first start: the three required boxes checked, ACEPTAR Y CONTINUAR, then JUGAR COMO INVITADO. */
    protected void startAsGuest() throws Exception {
        phone.start();
        run("check 1", "check 2", "check 3", "press positive", "press negative");
    }

    /**
     * Runs the commands in order and joins their outputs, so one assertion can match several
     * "open:" or "dialog" lines.
     */
    protected String run(String... commands) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String command : commands) out.append(phone.run(command));
        return out.toString();
    }

    protected Object game(String field) { return get(phone.game(), field); }

    protected void setGame(String field, Object value) { set(phone.game(), field, value); }

    protected String screen() { return game("screen").toString(); }

    protected List<?> list(String field) { return (List<?>) game(field); }

    /**
     * getDeclaredField sees only fields declared on the owner's own class, not inherited ones. Any
     * reflective failure is turned into an AssertionError.
     */
    static Object get(Object owner, String name) {
        try { return field(owner, name).get(owner); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static void set(Object owner, String name, Object value) {
        try { field(owner, name).set(owner, value); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets frames pass until the condition holds, for at most the given time. */
    protected void until(String what, long millis, BooleanSupplier condition) throws Exception {
        // The condition is checked first, so one that already holds returns at once. Otherwise
        // each pass lets 20 ms pass on the phone, and the test fails with the given label once the
        // wall-clock time is used up.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            phone.waitFor(20);
        }
    }
}
