package x;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.Robolectric;
import android.app.Activity;
@RunWith(RobolectricTestRunner.class)
public class RoboTest { @Test public void t(){ Activity a = Robolectric.buildActivity(Activity.class).setup().get(); org.junit.Assert.assertNotNull(a);} }
