/*
 * Runs the app's sign-in screen: a four-page intro carousel with radio-button indicators, a second
 * pager with Sign Up and Log In tabs, Facebook login, and the server login call. A Facebook login
 * first records the Facebook user id, then a Graph request fills the fb* fields and clicks the
 * login button in code. The login click sends the request, and processLoginResponse reads either a
 * JSON object or a "#####"-delimited reply and saves the credentials. It then opens Splash, or,
 * for a Facebook account the server does not recognise, opens Registration, either directly or
 * after getThreadedHTTPDataUsernameZip fetches username and zip suggestions. The fb* fields,
 * progressDialog1 and isViewAttached are shared by all these callbacks, and the Facebook
 * callbackManager must be created in onCreate before onActivityResult can forward to it.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.services.RegistrationIntentService;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.app.Registration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Start extends SpActivity
{
    private final static String TAG = Start.class.getSimpleName();
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Request code handed to the Play services error dialog; onActivityResult forwards every
     * result, this one included, to the Facebook callback manager.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    RelativeLayout rlMain;
    EditText etEmailSignup;
    TextInputLayout tilEmailSignup;
    EditText login_username;
    TextInputLayout tilUsername;
    EditText login_password;
    TextInputLayout tilPassword;
    ImageButton btnSignUp;
    Button btnForgot;
    TextView tvTerms;
    TextView tvTerms2;
    ImageButton btnLogIn;
    EditText usernameEditText;
    EditText passwordEditText;
    LinearLayout llSignup;
    LinearLayout llLogin;
    Button btnFacebookLogin;
    Button btnFacebookLogin2;
    private CallbackManager callbackManager;
    private LoginManager fbLoginMgr;
    /**
     * Trimmed copies of the login fields, taken fresh on each login click and written to the app
     * context before the request is sent.
     */
    private String inputUsername = "";
    private String inputPassword = "";
    /**
     * One progress dialog slot shared by the login request, the suggestion sync and the broadcast
     * receiver; every dismissal checks for null and isShowing first, so a second dismissal does
     * nothing.
     */
    private ProgressDialog progressDialog1 = null;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Stays empty until a Facebook login succeeds. A non-empty value lets the login click go ahead
     * with blank fields, is sent to the server in the login query, and picks the Facebook branches
     * when the reply does not log the user in.
     */
    private String fbuid = "";
    private String fbEmail = "";
    /**
     * These profile values start empty and are only overwritten by keys present in the Graph
     * response, so URL encoding and intent extras always get a non-null string.
     */
    private String fbBirthDate = "";
    private String fbName = "";
    private String fbLastName = "";
    private String fbGender = "";
    private String fbLocation = "";
    /**
     * Server-suggested username and zip, filled only by parseDataUsernameZip and passed on to
     * Registration; they stay empty when no suggestion was fetched.
     */
    private String tempUsername = "";
    private String tempZip = "";

    ViewPager vpPages;
    private PagesPagerAdapter pagesPagerAdapter;
    RadioButton rbPage1;
    RadioButton rbPage2;
    RadioButton rbPage3;
    RadioButton rbPage4;

    /**
     * Clearing isViewAttached makes network callbacks that finish after this point skip their UI
     * work, and the open dialog is dismissed so it is not left on a destroyed window.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.isViewAttached = false;

        if (this.progressDialog1 != null && this.progressDialog1.isShowing())
        {
            this.progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before the base class's onCreate runs, so the value is already in place while it
        // executes.
        this.activityName = "Log in/Sign up";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        this.rlMain = (RelativeLayout) this.findViewById(R.id.rlMain);

        //region pages
        this.pagesPagerAdapter = new PagesPagerAdapter(this.getActivity());
        // The intro carousel; its page-change listener keeps the four radio buttons in step with
        // the visible page.
        this.vpPages = (ViewPager) findViewById(R.id.vpPages);
        this.vpPages.setAdapter(this.pagesPagerAdapter);

        // pager changed listener
        this.vpPages.addOnPageChangeListener(this.vpPages_OnPageChangeListener);

        this.rbPage1 = (RadioButton) this.findViewById(R.id.rbPage1);
        this.rbPage2 = (RadioButton) this.findViewById(R.id.rbPage2);
        this.rbPage3 = (RadioButton) this.findViewById(R.id.rbPage3);
        this.rbPage4 = (RadioButton) this.findViewById(R.id.rbPage4);
        //endregion

        //region Setup Controls
        this.llSignup = (LinearLayout) this.findViewById(R.id.llSignup);
        this.llLogin = (LinearLayout) this.findViewById(R.id.llLogin);

        this.etEmailSignup = (EditText) this.findViewById(R.id.etEmailSignup);
        this.tilEmailSignup = (TextInputLayout) this.findViewById(R.id.tilEmailSignup);
        this.login_username = (EditText) this.findViewById(R.id.login_username);
        this.tilUsername = (TextInputLayout) this.findViewById(R.id.tilUsername);
        this.login_password = (EditText) this.findViewById(R.id.login_password);
        this.tilPassword = (TextInputLayout) this.findViewById(R.id.tilPassword);

        this.btnSignUp = (ImageButton) findViewById(R.id.btnSignUp);
        this.btnSignUp.setOnClickListener(this.btnSignUp_OnClickListener);

        // These look up the same two views as login_username and login_password, so both pairs of
        // fields point at the same widgets; the login handler reads the text through these.
        this.usernameEditText = (EditText) this.findViewById(R.id.login_username);
        this.passwordEditText = (EditText) this.findViewById(R.id.login_password);

        this.btnLogIn = (ImageButton) this.findViewById(R.id.btnLogIn);
        this.btnLogIn.setOnClickListener(this.btnLogIn_OnClickListener);

        this.btnForgot = (Button) this.findViewById(R.id.btnForgot);
        this.btnForgot.setOnClickListener(this.btnForgot_OnClickListener);

        this.tvTerms = (TextView) this.findViewById(R.id.tvTerms);
        this.tvTerms.setOnClickListener(this.tvTerms_OnClickListener);
        this.tvTerms2 = (TextView) this.findViewById(R.id.tvTerms2);
        this.tvTerms2.setOnClickListener(this.tvTerms_OnClickListener);

        // Pre-fills the sign-up email when the app context already holds one, for example after
        // the sign-up button stored it on an earlier visit.
        if (this.appContext.UserEmail != null && !this.appContext.UserEmail.isEmpty())
        {
            this.etEmailSignup.setText(this.appContext.UserEmail);
        }
        //endregion

        ViewPager mViewPager = (ViewPager) this.findViewById(R.id.container);
        // Set up the ViewPager with the sections adapter.
        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // The forms adapter does not inflate pages; it hands the pager the llSignup and llLogin
        // views already in this layout, and setupWithViewPager gets the tab labels from its
        // getPageTitle.
        FormsPagerAdapter formsPagerAdapter = new FormsPagerAdapter(this.getActivity());
        mViewPager.setAdapter(formsPagerAdapter);


        //region Facebook login
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Any Facebook session left over is logged out, so every Facebook button press goes
        // through a full login and reaches onSuccess with a new token.
        if (accessToken!=null){LoginManager.getInstance().logOut();}

        // Must exist before any activity result arrives, because onActivityResult passes every
        // result to it without a null check.
        this.callbackManager = CallbackManager.Factory.create();

        this.btnFacebookLogin = (Button) this.findViewById(R.id.btnFacebookLogin);
        this.btnFacebookLogin.setOnClickListener(this.btnFacebookLogin_OnClickListener);

        this.btnFacebookLogin2 = (Button) this.findViewById(R.id.btnFacebookLogin2);
        this.btnFacebookLogin2.setOnClickListener(this.btnFacebookLogin_OnClickListener);

        this.fbLoginMgr = LoginManager.getInstance();
        // Facebook login results come back through onActivityResult, then callbackManager, to this
        // callback; only onSuccess continues the login flow.
        this.fbLoginMgr.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // The user id is stored before the Graph request finishes, so even a failed
                // profile request still leads to a login attempt by Facebook id.
                fbuid = loginResult.getAccessToken().getUserId();

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
                                // A null profile object skips the parsing, but the login click
                                // below still runs, with whatever fb* values are already set.
                                if (object != null)
                                {
                                    try
                                    {
                                        // Each key is copied only if present; an absent key keeps
                                        // the previous value, which is empty unless an earlier
                                        // Facebook login in this activity set it.
                                        if (object.has("email"))
                                        {
                                            fbEmail = object.getString("email");
                                        }
                                        if (object.has("birthday"))
                                        {
                                            fbBirthDate = object.getString("birthday");
                                        }
                                        if (object.has("name"))
                                        {
                                            fbName = object.getString("name");
                                        }
                                        if (object.has("last_name"))
                                        {
                                            fbLastName = object.getString("last_name");
                                        }
                                        if (object.has("gender"))
                                        {
                                            fbGender = object.getString("gender");
                                        }
                                        if (object.has("location"))
                                        {
                                            // The location key holds a nested object, and only its
                                            // name string is kept.
                                            JSONObject objLocation = object.getJSONObject("location");
                                            if (objLocation.has("name"))
                                            {
                                                fbLocation = objLocation.getString("name");
                                            }
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        // On a parse error, the fields read before the bad key are
                                        // kept and the login click still runs.
                                        FirebaseCrash.logcat(Log.ERROR, TAG, "FB login response");
                                        FirebaseCrash.report(e);
                                    }
                                }

                                // Runs the login click handler in code; because fbuid is now
                                // non-empty, the handler accepts blank username and password
                                // fields.
                                btnLogIn.callOnClick();
                            }
                        });

                Bundle parameters = new Bundle();
                // The fields parameter names which profile keys the Graph API returns; the
                // callback above copies only those that are present.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled login does nothing, and any fbuid from an earlier success in this
            // activity stays set.
            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException e)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                builder.setTitle("Oops");
                builder.setMessage("Error: " + e.getMessage());
                builder.setPositiveButton("ok", null);
                // The dialog is only shown while the activity is not finishing, which is the same
                // check used before every dialog on this screen.
                if (!Start.this.isFinishing())
                {
                    builder.show();
                }
                Log.e(this.getClass().getSimpleName(), "FB error: " + e.getMessage());
            }
        });
        //endregion

        this.mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (Start.this.getActivity() != null && !Start.this.getActivity().isFinishing())
                {
                    if (Start.this.progressDialog1 != null && Start.this.progressDialog1.isShowing())
                    {
                        Start.this.progressDialog1.dismiss();
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Nothing else handles results here; the Facebook manager passes login results on to the
        // callback registered in onCreate.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // region Events

    private ViewPager.OnPageChangeListener vpPages_OnPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int position)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // The tab item is looked up only for the debug log; position must stay within the
            // adapter's four items or get would throw.
            SpTabItem tabItem = pagesPagerAdapter.tabItems.get(position);
            Log.d(TAG, "onPageSelected tab title: " + tabItem.title + position);

            // Positions 0 to 3 match the four radio buttons; any other position leaves the
            // indicator unchanged.
            switch (position)
            {
                case 0:
                    rbPage1.setChecked(true);
                    break;
                case 1:
                    rbPage2.setChecked(true);
                    break;
                case 2:
                    rbPage3.setChecked(true);
                    break;
                case 3:
                    rbPage4.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener btnFacebookLogin_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // These read permissions cover the profile, email and birthday keys that the Graph
            // request later asks for.
            List<String> mPermissions = Arrays.asList("public_profile", "email", "user_birthday");

            Start.this.fbLoginMgr.logInWithReadPermissions(Start.this, mPermissions);
        }
    };

    private View.OnClickListener tvTerms_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
            // Both terms text views share this listener, so either one shows the same terms string
            // from resources.
            builder.setMessage(Start.this.getString(R.string.reg_termsandconditions));
            builder.setTitle("Terms & Conditions");
            builder.setPositiveButton("ok", null);
            if (!Start.this.getActivity().isFinishing())
            {
                builder.show();
            }
        }
    };

    private View.OnClickListener btnSignUp_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The address is trimmed first, so leading or trailing spaces do not make
            // Utilities.isEmailValid reject it.
            String inputEmailAddress = Start.this.etEmailSignup.getText().toString().trim();

            if (!Utilities.isEmailValid(inputEmailAddress))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                builder.setMessage("Email address is invalid");
                builder.setTitle("Error");
                builder.setPositiveButton("ok", null);
                if (!Start.this.isFinishing())
                {
                    builder.show();
                }
            }
            else
            {
                // Clears any error on the email input layout before leaving the screen.
                tilEmailSignup.setErrorEnabled(false);
                //create the next intent and start it
                Start.this.appContext.UserEmail = inputEmailAddress;
                Intent intent = new Intent(Start.this, Registration.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.meldavel.androidtracker.useremail", inputEmailAddress);
                Start.this.startActivity(intent);
                Start.this.finish();
            }
        }
    };

    private View.OnClickListener btnForgot_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Unlike sign-up and login, this does not finish the activity, so Back from the
            // forgot-password screen comes back here.
            Intent intent = new Intent(Start.this, ForgotActivity.class);
            Start.this.startActivity(intent);
            // The analytics event is only logged when the app context has a Firebase Analytics
            // instance.
            if (Start.this.appContext.mFirebaseAnalytics != null)
            {
                Bundle bundleAppMeasurement = new Bundle();
                Start.this.appContext.mFirebaseAnalytics.logEvent("forgot_pass", bundleAppMeasurement);
            }
        }
    };

    private View.OnClickListener btnLogIn_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            inputUsername = usernameEditText.getText().toString().trim();
            inputPassword = passwordEditText.getText().toString().trim();
            // Blank credentials are rejected only when there is no Facebook id. For example,
            // username "bob" with an empty password and empty fbuid shows this dialog, but the
            // same input with fbuid "123" sends the request.
            if ((inputUsername.length() <= 0 || inputPassword.length() <= 0) && fbuid.length() <= 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                builder.setTitle("Oops");
                builder.setMessage("Please enter a Username and Password.");
                builder.setPositiveButton("ok", null);
                if (!Start.this.isFinishing())
                {
                    builder.show();
                }
            }
            else
            {
                tilUsername.setErrorEnabled(false);
                tilPassword.setErrorEnabled(false);

                try
                {
                    // The button is hidden so it cannot be pressed again while the request runs;
                    // every failure path below makes it visible again, and only a successful login
                    // leaves the screen with it hidden.
                    btnLogIn.setVisibility(View.INVISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                    // The typed values are stored before the request, which may be empty for a
                    // Facebook login; processLoginResponse overwrites them with any values the
                    // server returns.
                    Start.this.appContext.setUserName(inputUsername);
                    Start.this.appContext.setPassword(inputPassword);
                    // The query carries the Facebook id, which is empty for a plain login, and the
                    // standard query string built by SPNetworkAsyncTask.getStandardQS from the app
                    // context.
                    String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=76&rformat=json&fbuid=" + fbuid + "&" + SPNetworkAsyncTask
                            .getStandardQS(Start.this.appContext, Start.this);

                    SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
                    {
                        @Override
                        protected void onPostExecute(String result)
                        {
                            super.onPostExecute(result);
                            // Does nothing if the activity was destroyed or is finishing when the
                            // reply arrives, so a closed screen shows no dialog.
                            if (Start.this.isViewAttached && !Start.this.isFinishing())
                            {
                                // "Network Error:" is tested first because such text also contains
                                // "Error:"; with the tests swapped, connection failures would be
                                // reported as bad credentials.
                                if (result.contains("Network Error:"))
                                {
                                    btnLogIn.setVisibility(View.VISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                                    builder.setTitle("Connection Error");
                                    builder.setMessage(result);
                                    builder.setPositiveButton("ok", null);
                                    if (!Start.this.isFinishing())
                                    {
                                        builder.show();
                                    }
                                }
                                else
                                {
                                    // Any other text containing "Error:" is a server rejection;
                                    // the message depends on whether this was a Facebook login.
                                    if (result.contains("Error:"))
                                    {
                                        if (fbuid.length() > 0)
                                        {
                                            btnLogIn.setVisibility(View.VISIBLE);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                                            builder.setTitle("Oops");
                                            builder.setMessage(
                                                    "Your Facebook Account is not connected.  You must enter your username and passowrd to login.  You can then connect your Facebook Account From the Settings->Application Info Screen");
                                            builder.setPositiveButton("ok", null);
                                            if (!Start.this.isFinishing())
                                            {
                                                builder.show();
                                            }
                                        }
                                        else
                                        {
                                            btnLogIn.setVisibility(View.VISIBLE);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Start.this);
                                            builder.setTitle("Oops");
                                            builder.setMessage("Incorrect Username and/or Password.");
                                            builder.setPositiveButton("ok", null);
                                            if (!Start.this.isFinishing())
                                            {
                                                builder.show();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Any reply without "Error:" text goes to
                                        // processLoginResponse, which also handles replies that
                                        // turn out not to log the user in.
                                        processLoginResponse(result);
                                    }
                                }

                                // Runs after every branch. processLoginResponse may already have
                                // dismissed the dialog, and the isShowing check makes this
                                // harmless.
                                if (Start.this.getActivity() != null && !Start.this.getActivity().isFinishing())
                                {
                                    if (Start.this.progressDialog1 != null && Start.this.progressDialog1.isShowing())
                                    {
                                        Start.this.progressDialog1.dismiss();
                                    }
                                }
                            }
                        }
                    };
                    // The dialog is shown just before execute and only while the screen is
                    // attached, so progressDialog1 may stay null or hold an older dialog.
                    if (Start.this.isViewAttached && Start.this.getActivity() != null && !Start.this.getActivity().isFinishing())
                    {
                        Start.this.progressDialog1 = ProgressDialog.show(Start.this, "", "Please wait...", true, false);
                    }
                    spNetworkTask.execute(requestURL);
                }
                catch (Exception exc)
                {
                    if (Start.this.isViewAttached)
                    {
                        btnLogIn.setVisibility(View.VISIBLE);
                        if (Start.this.getActivity() != null && !Start.this.getActivity().isFinishing())
                        {
                            if (Start.this.progressDialog1 != null && Start.this.progressDialog1.isShowing())
                            {
                                Start.this.progressDialog1.dismiss();
                            }
                        }
                    }
                    FirebaseCrash.logcat(Log.ERROR, TAG, "Login exc msg: " + exc.getMessage());
                    FirebaseCrash.report(exc);
                }
            }
        }
    };
    //endregion

    private void getThreadedHTTPDataUsernameZip()
    {
        // Reuses a dialog that is already showing, such as the login dialog, instead of stacking a
        // second one.
        if (this.progressDialog1 == null || !this.progressDialog1.isShowing())
        {
            if (!this.isFinishing())
            {
                this.progressDialog1 = ProgressDialog.show(this, "", "Syncing...", true, false);
            }
        }
        // The Facebook name parts are URL-encoded for the query, so "Ann Lee" becomes "Ann+Lee".
        // If encoding throws, the empty catch keeps whatever was assigned up to that point.
        String qryfbName = this.fbName;
        String qryfbLastName = this.fbLastName;
        String qryfbLocation = this.fbLocation;
        try
        {
            qryfbName = URLEncoder.encode(qryfbName, "utf-8");
            qryfbLastName = URLEncoder.encode(qryfbLastName, "utf-8");
            qryfbLocation = URLEncoder.encode(qryfbLocation, "utf-8");
        }
        catch (Exception e)
        {
        }

        // Sends the Facebook first name, last name and location to the server, which answers with
        // suggestedUsername and suggestedZip.
        String requestURL =
                "/myspark/register_app.asp?action=getusernameandzip&firstname=" + qryfbName + "&lastname=" + qryfbLastName + "&location=" + qryfbLocation;

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                // The dialog is dismissed whenever the activity exists and is not finishing, but
                // the reply is only parsed while the view is attached.
                if (Start.this.getActivity() != null && !Start.this.getActivity().isFinishing())
                {

                    if (Start.this.isViewAttached && !Start.this.isFinishing())
                    {
                        try
                        {
                            parseDataUsernameZip(result);
                        }
                        catch (JSONException e)
                        {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                    if (Start.this.progressDialog1 != null && Start.this.progressDialog1.isShowing())
                    {
                        Start.this.progressDialog1.dismiss();
                    }
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * Always ends by opening Registration with the Facebook data and any suggestions, even when
     * the reply is empty or cannot be parsed, so the user is never left on this screen after a
     * sync.
     */
    private void parseDataUsernameZip(String response)
            throws JSONException
    {
        Object objResp;

        if (this.progressDialog1 != null && this.progressDialog1.isShowing())
        {
            this.progressDialog1.dismiss();
        }

        // An empty reply skips parsing, and tempUsername and tempZip keep their current values.
        if (response.length() > 0)
        {
            try
            {
                objResp = new JSONTokener(response).nextValue();
                // A reply that is not a JSON object is ignored without error; only the two
                // suggestion keys are read.
                if (objResp instanceof JSONObject)
                {
                    JSONObject joResp = (JSONObject) objResp;
                    if (joResp.has("suggestedUsername"))
                    {
                        this.tempUsername = joResp.getString("suggestedUsername");
                    }
                    if (joResp.has("suggestedZip"))
                    {
                        this.tempZip = joResp.getString("suggestedZip");
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "json parse exception : " + e.toString());
            }
        }

        // The Facebook email replaces the stored user email, even if it is empty.
        this.appContext.UserEmail = this.fbEmail;
        Intent intent = new Intent(this, Registration.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.meldavel.androidtracker.fbuid", this.fbuid);
        // This path sends the email under both the useremail and fbEmail keys, while the direct
        // Registration launch in processLoginResponse sends only fbEmail.
        intent.putExtra("com.meldavel.androidtracker.useremail", this.fbEmail);
        intent.putExtra("com.meldavel.androidtracker.fbEmail", this.fbEmail);
        intent.putExtra("com.meldavel.androidtracker.fbBirthDate", this.fbBirthDate);
        intent.putExtra("com.meldavel.androidtracker.fbName", this.fbName);
        intent.putExtra("com.meldavel.androidtracker.fbLastName", this.fbLastName);
        intent.putExtra("com.meldavel.androidtracker.fbGender", this.fbGender);
        intent.putExtra("com.meldavel.androidtracker.tempUsername", this.tempUsername);
        intent.putExtra("com.meldavel.androidtracker.tempZip", this.tempZip);
        this.startActivity(intent);

        //finish this activity so that the user can't return to it
        this.finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the login reply in two formats, a JSON object first and then a "#####"-delimited line,
     * saves the credentials when a positive user number comes back, and then chooses the next
     * screen from appContext.isLoggedIn().
     */
    private void processLoginResponse(String strResponseLogin)
    {
        Object objResp;

        if (this.progressDialog1 != null && this.progressDialog1.isShowing())
        {
            this.progressDialog1.dismiss();
        }

        // Mode 0 is Context.MODE_PRIVATE; the editor is only committed when a user number above
        // zero was found.
        SharedPreferences settings = this.getSharedPreferences("USERINFO", 0);
        SharedPreferences.Editor editor = settings.edit();

        // Stays 0 unless one of the two formats gives a positive number; that value decides both
        // whether the delimited format is tried and whether anything is saved.
        long usernumberReturned = 0;

        strResponseLogin = strResponseLogin.trim();
        if (strResponseLogin.length() > 0)
        {
            try
            {
                // See if the new json format exists
                objResp = new JSONTokener(strResponseLogin).nextValue();
                if (objResp instanceof JSONObject)
                {
                    JSONObject joResp = (JSONObject) objResp;

                    // Fields are read only when success is 1. A non-numeric success value makes
                    // getInt throw, which leads to the generic error dialog below.
                    if (joResp.has("success") && joResp.getInt("success") == 1) //success key is a 1/0
                    {
                        if (joResp.has("usernumber"))
                        {
                            usernumberReturned = Utilities.safeParseLong(joResp.getString("usernumber"));
                        }
                        if (joResp.has("sidn"))
                        {
                            // The session id is written both to the session_ID field and through
                            // setSIDN.
                            this.appContext.session_ID = joResp.getString("sidn");
                            this.appContext.setSIDN(joResp.getString("sidn"));
                        }
                        if (joResp.has("strUN"))
                        {
                            this.appContext.setUserName(joResp.getString("strUN"));
                        }
                        if (joResp.has("strP"))
                        {
                            this.appContext.setPassword(joResp.getString("strP"));
                        }
                        if (joResp.has("strUserEmail"))
                        {
                            String strUserEmail = joResp.getString("strUserEmail");
                            // An empty email from the server is ignored, so the email already
                            // stored is kept.
                            if (!strUserEmail.isEmpty())
                            {
                                this.appContext.UserEmail = strUserEmail;
                            }
                        }
                    }
                }

                // Fall back to the "#####"-delimited format
                if (usernumberReturned <= 0)
                {
                    String[] level1Arr = strResponseLogin.split("#####");
                    if (level1Arr.length > 0)
                    {
                        usernumberReturned = Utilities.safeParseLong(level1Arr[0]);
                        if (level1Arr.length > 1)
                        {
                            this.appContext.session_ID = level1Arr[1];
                            this.appContext.setSIDN(level1Arr[1]);
                        }

                        if (level1Arr.length > 2)
                        {
                            this.appContext.setUserName(level1Arr[2]);
                        }
                        if (level1Arr.length > 3)
                        {
                            this.appContext.setPassword(level1Arr[3]);
                        }
                    }
                }

                // Credentials are saved only for a positive user number; otherwise nothing is
                // written and the isLoggedIn check alone decides what happens next.
                if (usernumberReturned > 0)
                {
                    this.appContext.setUserNumber(usernumberReturned);

                    //save to permanent memory
                    editor.putString("USERNAME", this.appContext.getUserName());
                    editor.putString("PASSWORD", this.appContext.getPassword());
                    editor.putString("USERNUMBER", Long.toString(usernumberReturned));
                    editor.putString("SIDKEY", this.appContext.getSIDN());
                    editor.putString("EMAILKEY", this.appContext.UserEmail);
                    // commit() writes synchronously before the activity moves on.
                    editor.commit();
                }
            }
            catch (Exception e)
            {
                FirebaseCrash.logcat(Log.ERROR, TAG, "Login response parse exc msg: " + e.getMessage());
                FirebaseCrash.report(e);
                this.btnLogIn.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Oops");
                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                builder.setPositiveButton("ok", null);
                if (!this.isFinishing())
                {
                    builder.show();
                }
                return;
            }
        }

        // Navigation depends on appContext.isLoggedIn() rather than on the reply just parsed, so
        // the state the app context already holds also counts.
        if (this.appContext.isLoggedIn())
        {
            // The push registration service starts only when Play services are available; without
            // them the login still continues to Splash.
            if (checkPlayServices())
            {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                this.startService(intent);
            }


            if (this.appContext.mFirebaseAnalytics != null) {
                Bundle bundleAppMeasurement = new Bundle();
                // The login method sent to analytics is "FaceBook" whenever a Facebook id is set,
                // and the app's own method otherwise.
                String strMethod = "MeldaVel";
                if (this.fbuid.length() > 0)
                {
                    strMethod = "FaceBook";
                }
                bundleAppMeasurement.putString("login_method", strMethod);
                bundleAppMeasurement.putString("user_number", String.valueOf(this.appContext.getUserNumber()));
                this.appContext.mFirebaseAnalytics.logEvent("login", bundleAppMeasurement);
            }

            // CLEAR_TOP together with finish() means Back from Splash does not return to this
            // login screen.
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            //finish this activity so that the user can't return to it
            this.finish();
        }
        else
        {
            // Not logged in, but with a Facebook id, means the server did not match this Facebook
            // account, so the user is sent on to registration.
            if (this.fbuid.length() > 0)
            {
                this.btnLogIn.setVisibility(View.VISIBLE);
                // With no first name, last name or location there is nothing to send for
                // suggestions, so Registration opens at once with empty suggestions; otherwise the
                // suggestion sync runs first and opens Registration itself.
                if (this.fbName.isEmpty() && this.fbLastName.isEmpty() && this.fbLocation.isEmpty())
                {
                    Intent intent = new Intent(this, Registration.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.meldavel.androidtracker.fbuid", this.fbuid);
                    intent.putExtra("com.meldavel.androidtracker.fbEmail", this.fbEmail);
                    intent.putExtra("com.meldavel.androidtracker.fbBirthDate", this.fbBirthDate);
                    intent.putExtra("com.meldavel.androidtracker.fbName", this.fbName);
                    intent.putExtra("com.meldavel.androidtracker.fbLastName", this.fbLastName);
                    intent.putExtra("com.meldavel.androidtracker.fbGender", this.fbGender);
                    intent.putExtra("com.meldavel.androidtracker.tempUsername", this.tempUsername);
                    intent.putExtra("com.meldavel.androidtracker.tempZip", this.tempZip);
                    this.startActivity(intent);

                    //finish this activity so that the user can't return to it
                    this.finish();
                }
                else
                {
                    this.getThreadedHTTPDataUsernameZip();
                }
            }
            else
            {
                // A plain login that the server did not accept ends with the same message as an
                // "Error:" reply.
                this.btnLogIn.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Oops");
                builder.setMessage("Incorrect Username and/or Password.");
                builder.setPositiveButton("ok", null);
                if (!this.isFinishing())
                {
                    builder.show();
                }
            }
        }

    }

    /**
     * Returns true only when Play services report SUCCESS. A resolvable problem shows Google's
     * fix-up dialog, and any other problem is only logged; both return false.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device does not support google play service.");
                FirebaseCrash.logcat(Log.ERROR, TAG, "This device does not support google play service.");
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the four intro pages from the same layout and sets the background and texts for each
     * page in instantiateItem.
     */
    class PagesPagerAdapter
            extends PagerAdapter
    {
        private Context mContext;
        public ArrayList<SpTabItem> tabItems;

        public PagesPagerAdapter(Context context)
        {
            mContext = context;
            this.tabItems = new ArrayList<SpTabItem>();
            // The titles feed getPageTitle and the debug log in onPageSelected; every item uses
            // the same walkthrough layout.
            this.tabItems.add(new SpTabItem("MeldaVel", R.layout.strat_page_walkthru));
            this.tabItems.add(new SpTabItem("Understand What You Eat", R.layout.strat_page_walkthru));
            this.tabItems.add(new SpTabItem("Get Motivated with New Friends", R.layout.strat_page_walkthru));
            this.tabItems.add(new SpTabItem("Learn from Experts", R.layout.strat_page_walkthru));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            SpTabItem tabItem = this.tabItems.get(position);
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            // Inflated with attachToRoot false so that the explicit addView below is the only
            // place the page is added to the pager.
            ViewGroup layout = (ViewGroup) inflater.inflate(tabItem.layoutRes, collection, false);

            RelativeLayout rlWalkThruMain = (RelativeLayout) layout.findViewById(R.id.rlWalkThruMain);
            TextView tvPageDesc = (TextView) layout.findViewById(R.id.tvPageDesc);
            TextView tvPageTitle = (TextView) layout.findViewById(R.id.tvPageTitle);
            ImageView ivPageLogo = (ImageView) layout.findViewById(R.id.ivPageLogo);

            switch (position)
            {
                // The first page shows only the logo and hides both text views; the other three
                // pages show a title and description and hide the logo.
                case 0:
                    rlWalkThruMain.setBackground(ContextCompat.getDrawable(Start.this.getActivity(), R.drawable.walkthru_p1));

                    tvPageDesc.setText("");
                    tvPageDesc.setVisibility(View.GONE);
                    tvPageTitle.setText("");
                    tvPageTitle.setVisibility(View.GONE);
                    ivPageLogo.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    rlWalkThruMain.setBackground(ContextCompat.getDrawable(Start.this.getActivity(), R.drawable.walkthru_p2));

                    tvPageDesc.setText("Search our extensive food database for nutrition info on what you eat.  Track your meals with a tap!");
                    tvPageDesc.setVisibility(View.VISIBLE);
                    tvPageTitle.setText("Understand What You Eat");
                    tvPageTitle.setVisibility(View.VISIBLE);
                    ivPageLogo.setVisibility(View.GONE);
                    break;
                case 2:
                    rlWalkThruMain.setBackground(ContextCompat.getDrawable(Start.this.getActivity(), R.drawable.walkthru_p3));

                    tvPageDesc.setText("New journeys are easier if you don't take them alone.  MeldaVel is full of supportive members who will motivate you!");
                    tvPageDesc.setVisibility(View.VISIBLE);
                    tvPageTitle.setText("Get Motivated with New Friends");
                    tvPageTitle.setVisibility(View.VISIBLE);
                    ivPageLogo.setVisibility(View.GONE);
                    break;
                case 3:
                    rlWalkThruMain.setBackground(ContextCompat.getDrawable(Start.this.getActivity(), R.drawable.walkthru_p4));

                    tvPageDesc.setText("Our nutritionists, trainers and fitness experts will show you how to become happier and healthier!");
                    tvPageDesc.setVisibility(View.VISIBLE);
                    tvPageTitle.setText("Learn from Experts");
                    tvPageTitle.setVisibility(View.VISIBLE);
                    ivPageLogo.setVisibility(View.GONE);
                    break;
            }

            collection.addView(layout);
            // The view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it directly.
            return layout;
        }

        @Override
        public int getCount()
        {
            return this.tabItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view)
        {
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Returns null when the list is empty; otherwise position must be a valid index.
            String tabTitle = null;
            if (this.tabItems != null && this.tabItems.size() > 0)
            {
                tabTitle = this.tabItems.get(position).title;
            }
            return tabTitle;
        }
    }

    /**
     * Serves the sign-up and log-in forms that are already children of the pager in the layout,
     * and supplies the tab titles through getPageTitle.
     */
    class FormsPagerAdapter extends PagerAdapter
    {
        private Context mContext;
        public ArrayList<SpTabItem> tabItems;

        public FormsPagerAdapter(Context context)
        {
            mContext = context;
            this.tabItems = new ArrayList<SpTabItem>();
            // The titles become the two tab labels through setupWithViewPager.
            this.tabItems.add(new SpTabItem("Sign Up", R.layout.strat_page_signup));
            this.tabItems.add(new SpTabItem("Log In", R.layout.strat_page_login));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            // The form pages are already part of the layout; just look them up
            int resId = R.id.llSignup;
            switch (position)
            {
                case 0:
                    resId = R.id.llSignup;
                    break;
                case 1:
                    resId = R.id.llLogin;
                    break;
            }
            // Looks the form up among the pager's existing children instead of inflating it; a
            // position outside 0 and 1 falls back to the sign-up form.
            return collection.findViewById(resId);
        }

        @Override
        public int getCount()
        {
            return this.tabItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view)
        {
            // Removes the form view from the pager; instantiateItem only finds views by id and
            // never recreates them.
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Returns null for an empty list; position 0 gives "Sign Up" and position 1 gives "Log
            // In".
            String tabTitle = null;
            if (this.tabItems != null && this.tabItems.size() > 0)
            {
                tabTitle = this.tabItems.get(position).title;
            }
            return tabTitle;
        }
    }

}
