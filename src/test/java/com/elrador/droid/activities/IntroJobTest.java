/*
 * Drives the intro on ZumoMainActivity through MainScreens, the way a user would. The first screen
 * must show the learn-more and get-started texts, and the learn-more button reveals its
 * explanatory text. The new-account path leads to an agreement screen where next stays disabled
 * until the checkbox is ticked. The first clickable span in the agreement link then starts
 * LegalTextActivity, which is built from the recorded intent and must show the terms.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroJobTest {
    @Test
    public void introOpensLearnMoreAndTheLegalScreen() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users()).launch();
        s.await(R.id.intro_next);
        // containsAll only requires these two texts to be among those shown, so other texts on the
        // screen do not affect the result.
        assertTrue(AppHarness.shownTexts(s.main.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList(s.main.getString(R.string.learn_more), s.main.getString(R.string.get_started))));

        s.click(R.id.learnMoreButton);
        assertTrue(AppHarness.shownTexts(s.main.getWindow().getDecorView())
                .contains(s.main.getString(R.string.learn_more_text)));
        s.click(R.id.intro_next);
        s.click(R.id.newentry);

        s.await(R.id.agree_link);
        assertFalse(s.view(R.id.next).isEnabled());
        s.click(R.id.checkbox);
        assertTrue(s.view(R.id.next).isEnabled());
        TextView link = (TextView) s.view(R.id.agree_link);
        Spanned text = (Spanned) link.getText();
        // Calling onClick on the span acts like tapping the linked words; the first span found is
        // expected to be the one that opens the terms.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);

        // nextStarted removes the intent from Robolectric's queue, so a later call would see the
        // next started activity instead.
        Intent legal = MainScreens.nextStarted(s.main);
        assertEquals(LegalTextActivity.class.getName(), legal.getComponent().getClassName());
        // Robolectric records started activities but does not run them, so the legal screen is
        // built here from the captured intent.
        LegalTextActivity terms = Robolectric.buildActivity(LegalTextActivity.class, legal).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.legaltext)).getText().toString().startsWith("Terms of Service"));
        s.app.stop();
    }
}
