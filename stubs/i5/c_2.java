// Stand-in for the Firebase handle (com.google.firebase.Firebase): its single instance, in a.
package i5;

public final class c_2 {

    public static final c_2 a = new c_2();

    private c_2() {
    }
}
