// Stand-in for the Firebase handle's app accessor (Firebase.app): gives the default app.
package i5;

import com.google.firebase.FirebaseApp;

public final class m_2 {

    private m_2() {
    }

    public static FirebaseApp a(c_2 firebase) {
        return FirebaseApp.getInstance();
    }
}
