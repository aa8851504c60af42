package com.melnofen.mosaic.salemlutherancom;

import static com.melnofen.mosaic.salemlutherancom.Fixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private static final JSONObject SCHOOLS = json("{'organizations': ["
            + "{'id': 1, 'name': 'Salem Lutheran School', 'type': 'ELEMENTARY', 'latitude': 44.94, 'longitude': -123.03},"
            + "{'id': 2, 'name': 'Oak Hill Middle', 'type': 'MIDDLE', 'latitude': 44.95, 'longitude': -123.05}]}");

    @After
    public void tearDown() throws Exception {
        Fixtures.tearDown();
    }

    @Test
    public void showsTheLoadingOverlayThenTheWelcomePage() throws Exception {
        Fixtures.startServer(SCHOOLS, null);
        ActivityController<SetupWizard> controller = Fixtures.track(Robolectric.buildActivity(SetupWizard.class).create());
        final SetupWizard wizard = controller.get();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.pager).getVisibility());
        controller.start().resume().visible();

        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (wizard.findViewById(R.id.frag_text) != null);
            }
        });
        assertEquals(View.GONE, wizard.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals("1 of 3", ((TextView) wizard.findViewById(R.id.vpi)).getText().toString());
        List<String> page = Fixtures.texts(wizard.findViewById(R.id.pager));
        assertTrue(page.contains("To get started, choose the schools you want to follow."));
        assertTrue(page.contains("Choose from a list"));
        assertEquals(0.75f, wizard.getWindow().getAttributes().dimAmount, 0.001f);
    }
}
