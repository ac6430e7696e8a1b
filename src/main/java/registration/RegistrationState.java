package registration;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the registration prompt on launch has been completed or declined. */
public class RegistrationState {
    private final SharedPreferences prefs;

    public RegistrationState(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("registration", Context.MODE_PRIVATE);
    }

    public boolean isDone() {
        return prefs.getBoolean("done", false);
    }

    public void setDone() {
        prefs.edit().putBoolean("done", true).apply();
    }
}
