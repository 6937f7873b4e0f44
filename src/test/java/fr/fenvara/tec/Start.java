package fr.fenvara.tec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (see README): the host's part under Robolectric. The launcher's intent opens the app
 * against the stand-in transit server, each activity that it starts is started in turn, and the
 * screen is printed once it has loaded.
 */
public class Start extends AppTest {

    @Test
    public void start() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), TransportsEnCommun.class.getName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> shown = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(shown, intent).setup().get();
            settle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== " + activity.getTitle());
        for (String text : texts(activity.getWindow().getDecorView())) {
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
    }
}
