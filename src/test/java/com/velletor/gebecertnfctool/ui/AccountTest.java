/*
 * Drives the sign-up, sign-in, home and about screens under Robolectric, with a new ServerStandIn
 * for each test that TestSupport.startServer points Constants.URL at. The signUp and signIn
 * helpers build a new activity, type into its fields, click and return at once. Checks the screen
 * makes itself are read from the message bar with no wait. Server replies are awaited with waitFor
 * or awaitStarted, which run the main looper until the activity finishes, shows the message or
 * starts the next screen. Every test that signs in signs up first.
 */
package com.velletor.gebecertnfctool.ui;

import static com.velletor.gebecertnfctool.TestSupport.message;
import static com.velletor.gebecertnfctool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velletor.gebecertnfctool.R;
import com.velletor.gebecertnfctool.TestSupport;
import com.velletor.gebecertnfctool.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.ServerStandIn;

/** Signing up, in and out against the server stand-in, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Replaced before each test and stopped after it, so each test talks to its own server on its
     * own port.
     */
    private ServerStandIn mServer;

    @Before
    public void startServer() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        mServer.stop();
        // Glide.tearDown drops Glide's singleton, so the next test's screens build a new one.
        Glide.tearDown();
    }

    @Test
    public void signUpCreatesTheAccountAndCloses() throws Exception {
        // setup() takes the activity through create, start and resume; the shadow records the
        // intent the click starts without opening that screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.mSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        SignUpActivity signUp = signUp("li@example.com", "secret", "secret");
        // While the request is in flight, the form is hidden behind the progress view.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.mProgress).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.mBody).getVisibility());
        waitFor(signUp::isFinishing);
        // The message bar is still attached after finish, so its text can be read from the
        // finishing activity.
        assertEquals("您的帐户已成功创建！", message(signUp));
    }

    @Test
    public void signUpRefusesEmptyFieldsMismatchAndATakenEmail() throws Exception {
        // An empty email is refused before any request: the message is there with no wait, and the
        // form stays shown.
        SignUpActivity empty = signUp("", "secret", "secret");
        assertEquals("各个领域都需要填充", message(empty));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.mBody).getVisibility());

        SignUpActivity mismatch = signUp("li@example.com", "secret", "other");
        assertEquals("密码字段内容不匹配！", message(mismatch));
        assertFalse(mismatch.isFinishing());

        // The first sign-up has to finish before the second is sent, so the email is taken by
        // then; that refusal comes back from the server, hence the polling wait on the message.
        waitFor(signUp("li@example.com", "secret", "secret")::isFinishing);
        SignUpActivity taken = signUp("li@example.com", "other", "other");
        waitFor(() -> "尝试注册新帐户时出错".equals(message(taken)));
        assertFalse(taken.isFinishing());
        assertEquals(View.VISIBLE, taken.findViewById(R.id.mBody).getVisibility());
    }

    @Test
    public void signInOpensHomeWithTheUsername() throws Exception {
        waitFor(signUp("li@example.com", "secret", "secret")::isFinishing);
        SignInActivity signIn = signIn("li@example.com", "secret", false);
        // The form hides as soon as the request goes out, before any reply.
        assertEquals(View.GONE, signIn.findViewById(R.id.mBody).getVisibility());
        Intent home = awaitStarted(signIn);
        assertEquals(AfterLoginActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("li@example.com", home.getStringExtra("username"));
        // Without the keep box nothing is stored under the login key; with "" as the default, an
        // absent key and an empty one both pass.
        assertEquals("", prefs().getString(Constants.USER_LOGIN, ""));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // Each missing field gives its own message, read with no wait because the screen checks
        // these itself.
        assertEquals("用户名和密码是必填字段", message(signIn("", "", false)));
        assertEquals("用户名是必填字段", message(signIn("", "secret", false)));
        assertEquals("密码是必填字段", message(signIn("li@example.com", "", false)));

        waitFor(signUp("li@example.com", "secret", "secret")::isFinishing);
        SignInActivity wrong = signIn("li@example.com", "wrong", false);
        waitFor(() -> "尝试登录时出错".equals(message(wrong)));
        // After a refused sign-in no screen is started, and the form is shown again.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.mBody).getVisibility());
    }

    @Test
    public void keptSignInIsSavedAndSignsInByItselfNextTime() throws Exception {
        waitFor(signUp("li@example.com", "secret", "secret")::isFinishing);
        awaitStarted(signIn("li@example.com", "secret", true));
        // With the keep box checked, the flag, the login and the password are all stored.
        assertTrue(prefs().getBoolean(Constants.KEEP_LOGGED, false));
        assertEquals("li@example.com", prefs().getString(Constants.USER_LOGIN, ""));
        assertEquals("secret", prefs().getString(Constants.USER_PASSWORD, ""));

        // A new sign-in screen reads those preferences: it fills in the username, checks the box
        // and signs in by itself.
        SignInActivity next = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals("li@example.com", ((EditText) next.findViewById(R.id.mUsername)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.mLoggedIn)).isChecked());
        assertEquals(AfterLoginActivity.class.getName(), awaitStarted(next).getComponent().getClassName());

        ((CheckBox) next.findViewById(R.id.mLoggedIn)).setChecked(false);
        // Unchecking the box on the open screen is enough that the next screen does not sign in by
        // itself; the sleep and the looper run give such a sign-in time to start before the check
        // that none did.
        SignInActivity unkept = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(unkept).getNextStartedActivity());
    }

    @Test
    public void homeScansShowsAboutAndLogsOut() {
        // commit() writes at once, so the home screen finds a kept login when it is created.
        prefs().edit().putString(Constants.USER_LOGIN, "li@example.com")
                .putString(Constants.USER_PASSWORD, "secret").putBoolean(Constants.KEEP_LOGGED, true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfterLoginActivity.class)
                .putExtra("username", "li@example.com");
        AfterLoginActivity home = Robolectric.buildActivity(AfterLoginActivity.class, intent).setup().get();

        home.findViewById(R.id.mScan).performClick();
        // Each started intent is taken off the shadow in turn, so the next check sees only the
        // next start.
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("li@example.com", scan.getStringExtra("username"));

        home.findViewById(R.id.mAbout).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.mLogout).performClick();
        // Defaults of null and true mean these pass only if logout stored an empty login, an empty
        // password and a false flag, rather than removing the keys.
        assertEquals("", prefs().getString(Constants.USER_LOGIN, null));
        assertEquals("", prefs().getString(Constants.USER_PASSWORD, null));
        assertFalse(prefs().getBoolean(Constants.KEEP_LOGGED, true));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // endsWith skips the fixed label in front of the version name.
        assertTrue(((TextView) about.findViewById(R.id.mVersion)).getText().toString().endsWith("1.0.8"));
    }

    /**
     * The names are fixed, and only the email and the two password fields vary. The helper does
     * not wait, so callers can look at the in-flight state or wait themselves.
     */
    private static SignUpActivity signUp(String email, String password, String again) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(activity, R.id.mFirstName, "Li");
        type(activity, R.id.mLastName, "Wei");
        type(activity, R.id.mEmail, email);
        type(activity, R.id.mPassword, password);
        type(activity, R.id.mPasswordAgain, again);
        activity.findViewById(R.id.mSignUpButton).performClick();
        return activity;
    }

    private static SignInActivity signIn(String username, String password, boolean keep) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(activity, R.id.mUsername, username);
        type(activity, R.id.mPassword, password);
        ((CheckBox) activity.findViewById(R.id.mLoggedIn)).setChecked(keep);
        activity.findViewById(R.id.mSignInButton).performClick();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * peek polls without taking the intent; the final get takes it, so a later call waits for the
     * next start.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The same file and mode the app uses, so tests can seed and read what the screens store.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE);
    }
}
