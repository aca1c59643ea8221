/*
 * Runs the sign-in screen, offering three ways in: a mobile-number and password form, Google
 * sign-in bridged to Firebase, and guest mode. The Google path goes signIn, then onActivityResult,
 * then firebaseAuthWithGoogle, then updateUI, then SocialLogin. Both logins send the FCM token
 * that getToken fetches in the background. On a 200 response, both copy the returned profile into
 * AppPreferences before leaving for MainActivity. Other screens read that state back from
 * AppPreferences. The activity instance holds the token, the Google uid in gId and the caller
 * marker in from, which these callbacks share.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zennevio.android.MainActivity;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GoogleActivity";
    /**
     * Request code that onActivityResult matches to recognise the result of the Google account
     * picker started in signIn.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    Button login;
    TextView registertv;
    /**
     * Filled asynchronously by getToken's callback and sent in both login bodies. A login that
     * runs before that callback fires sends whatever value the field holds at that moment.
     */
    String token;
    EditText email, password;
    /**
     * Shared by the Google flow only. Login and SocialLogin each create their own non-cancelable
     * ProgressDialog.
     */
    ProgressDialog dialog;
    /**
     * Set by updateUI to the Firebase uid after a successful Google sign-in. Until then it stays
     * empty, and that empty value is what the registertv link passes to RegisterActivity.
     */
    String gId="";
    /**
     * When non-empty, a successful password login only finishes this activity instead of launching
     * MainActivity, so the user returns to the screen that opened it. SocialLogin ignores this
     * value.
     */
    String from="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if(getIntent().hasExtra("from")){
            from =getIntent().getStringExtra("from");
        }
        dialog=new ProgressDialog(this);
        dialog.setMessage("Please wait...");
        dialog.setCanceledOnTouchOutside(false);
        init();
        // The token request is fired before the UI can be used; failures inside it are only
        // printed.
        try {
            getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // requestIdToken is needed because firebaseAuthWithGoogle builds the Firebase credential
        // from acct.getIdToken(); without it that token would be absent.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // getResult(ApiException.class) throws when the picker fails or is cancelled, and that
            // exception's message is shown as a toast.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        if(dialog!=null){
            dialog.show();
        }
        // Only the Google ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On either outcome updateUI dismisses the dialog; the dismiss below
                        // repeats it after updateUI returns.
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            Toast.makeText(getApplicationContext(), "Authentication Failed", Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                        if(dialog!=null){
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * A null user means sign-in failed, so it only hides the progress and stops. Otherwise it
     * records the uid in gId and asks the backend to log in with that uid and the account email.
     */
    private void updateUI(FirebaseUser user) {
        if(dialog!=null){
            dialog.dismiss();
        }
        if(user==null){
            return;
        }
        gId=user.getUid();
        SocialLogin(user.getUid(),user.getEmail());
    }


    private void getToken() {
        // Asynchronous. On success it stores the token both in the field and in AppPreferences; on
        // failure both are left as they were.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            token = task.getResult().getToken();
                            AppPreferences.setFCMToken(getApplicationContext(),token);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("", "requestCode " + requestCode + " " + grantResults.length+" "+grantResults[0]);
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    }
                }
                break;
        }
    }

    /**
     * Needs setContentView to have run first, since every view is looked up here; email and
     * password must be bound before onClick reads them.
     */
    private void init() {
        findViewById(R.id.guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest mode is marked by storing "-1" as the user id and clearing the signed-in
                // flag and the role, so no earlier account's menus, booking route or admin
                // controls stay. Other screens read all three back from AppPreferences.
                AppPreferences.setID(getApplicationContext(),"-1");
                AppPreferences.setUserLoggedIn(getApplicationContext(),false);
                AppPreferences.setRoleID(getApplicationContext(),"");
                // With CLEAR_TOP, activities above an existing MainActivity in the task are
                // closed; finish() then drops this screen so Back does not return to login.
                Intent intLoginStatus = new Intent(LoginActivity.this, MainActivity.class);
                intLoginStatus.putExtra("from","Log");
                intLoginStatus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intLoginStatus);
                finish();
            }
        });
        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intFor = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intFor);
            }
        });
        findViewById(R.id.registertvlib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intReg = new Intent(LoginActivity.this, RegisterVendorActivity.class);
                startActivity(intReg);
            }
        });
        registertv=findViewById(R.id.registertv);
        registertv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intReg = new Intent(LoginActivity.this, RegisterActivity.class);
                intReg.putExtra("gId",gId);
                startActivity(intReg);
            }
        });
        // The login button is routed through the activity's own onClick rather than an anonymous
        // listener.
        login=findViewById(R.id.login);
        login.setOnClickListener(this);
        email=findViewById(R.id.email);
        password=findViewById(R.id.password);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only R.id.login is handled; any other id falls through and does nothing.
        switch (id) {
            case R.id.login:
                String emails  = email.getText().toString();
                String passwords = password.getText().toString();
                // Checks run in order: the field is non-empty, it is exactly 10 characters, and
                // the password is non-empty. For example, "98765" fails the second check. Despite
                // its name, the email field holds the mobile number sent as username.
                if (emails.isEmpty()) {
                    email.setError("Enter Mobile number");
                    email.requestFocus();
                    return;
                }
                if (emails.length()!=10) {
                    email.setError("Enter valid mobile number");
                    email.requestFocus();
                    return;
                }
                if (passwords.isEmpty()) {
                    password.setError("Enter your password");
                    return;
                }
                // Hides the keyboard before the connectivity check; when offline, an alert is
                // shown and no request is made.
                AppUtils.hidekeyboard(LoginActivity.this, password);
                if (AppUtils.isConnectingToInternet(getApplicationContext()))
                    Login(emails, passwords);
                else
                    AppUtils.Nointernetalert(LoginActivity.this);
                break;
        }
    }

    /**
     * Builds the JSON body {username, password, token} and runs a ServerConnector against
     * AppUtils.LOGIN. The listener below handles the response string.
     */
    private void Login(String email, String password) {
        final ProgressDialog pd = new ProgressDialog(LoginActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            JSONObject json = new JSONObject();
            json.accumulate("username", email);
            json.accumulate("password", password);
            json.accumulate("token", token);
            final String body = json.toString();
            ServerConnector loginTask;
            loginTask=new ServerConnector(LoginActivity.this,body);
            loginTask.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    // The spinner is dismissed before parsing, so a malformed response still
                    // clears it; parse errors are only printed.
                    if (pd != null) {
                        pd.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code=jsonObject.getInt("code");
                        String message=jsonObject.getString("message");
                        if(code==200){
                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                            JSONObject model=jsonObject.getJSONObject("model");
                            // Every model key is read before any preference is written, so a
                            // missing key throws here and leaves the stored session untouched.
                            String id=model.getString("id");
                            String mobile=model.getString("mobile");
                            String email=model.getString("email");
                            String name=model.getString("name");
                            String city=model.getString("city");
                            String userrole=model.getString("userrole");
                            String address=model.getString("address");
                            String photo = model.getString("photo");
                            AppPreferences.setUserLoggedIn(getApplicationContext(),true);
                            AppPreferences.setID(getApplicationContext(),id);
                            AppPreferences.setCity(getApplicationContext(),city);
                            AppPreferences.setAddress(getApplicationContext(),address);
                            AppPreferences.setEmail(getApplicationContext(),email);
                            AppPreferences.setName(getApplicationContext(),name);
                            AppPreferences.setRoleID(getApplicationContext(),userrole);
                            AppPreferences.setImage(getApplicationContext(),photo);
                            AppPreferences.setMobile(getApplicationContext(),mobile);
                            // Empty from (no extra given) goes to MainActivity; otherwise the
                            // screen just finishes back to its caller.
                            if(TextUtils.isEmpty(from)){
                                Intent intLoginStatus = new Intent(LoginActivity.this, MainActivity.class);
                                intLoginStatus.putExtra("from","Log");
                                intLoginStatus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intLoginStatus);
                            }
                            finish();
                        }else {
                            // Any non-200 code shows the server message in an alert, and the user
                            // stays on this screen.
                            AppUtils.showalert(LoginActivity.this,message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            loginTask.execute(AppUtils.LOGIN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors Login, but sends the Google uid and email instead of credentials, to
     * AppUtils.SOCIALLOGIN. The gId parameter shadows the field of the same name.
     */
    private void SocialLogin(String gId, String email) {
        final ProgressDialog pd = new ProgressDialog(LoginActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            JSONObject json = new JSONObject();
            json.accumulate("gId", gId);
            json.accumulate("email", email);
            json.accumulate("token", token);
            final String body = json.toString();
            ServerConnector loginTask;
            loginTask=new ServerConnector(LoginActivity.this,body);
            loginTask.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code=jsonObject.getInt("code");
                        String message=jsonObject.getString("message");
                        if(code==200){
                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                            JSONObject model=jsonObject.getJSONObject("model");
                            String id=model.getString("id");
                            String mobile=model.getString("mobile");
                            // Named apart from the email parameter, which the non-200 branch still
                            // needs for RegisterActivity.
                            String userEmail=model.getString("email");
                            String name=model.getString("name");
                            String city=model.getString("city");
                            String userrole=model.getString("userrole");
                            String address=model.getString("address");
                            String photo = model.getString("photo");
                            AppPreferences.setUserLoggedIn(getApplicationContext(),true);
                            AppPreferences.setID(getApplicationContext(),id);
                            AppPreferences.setCity(getApplicationContext(),city);
                            AppPreferences.setAddress(getApplicationContext(),address);
                            AppPreferences.setEmail(getApplicationContext(),userEmail);
                            AppPreferences.setName(getApplicationContext(),name);
                            AppPreferences.setRoleID(getApplicationContext(),userrole);
                            AppPreferences.setImage(getApplicationContext(),photo);
                            AppPreferences.setMobile(getApplicationContext(),mobile);
                            // Unlike Login, a successful social login always opens MainActivity,
                            // whatever from holds.
                            Intent intLoginStatus = new Intent(LoginActivity.this, MainActivity.class);
                            intLoginStatus.putExtra("from","Log");
                            intLoginStatus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intLoginStatus);
                            finish();
                        }else {
                            // A non-200 reply opens RegisterActivity prefilled with the uid and
                            // email. This activity is not finished, so it remains underneath.
                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                            Intent intReg = new Intent(LoginActivity.this, RegisterActivity.class);
                            intReg.putExtra("gId",gId);
                            intReg.putExtra("email",email);
                            startActivity(intReg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            loginTask.execute(AppUtils.SOCIALLOGIN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
