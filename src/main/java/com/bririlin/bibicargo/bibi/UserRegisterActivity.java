/*
 * Registration screen: the submit handler checks the required inputs, copies every input into the
 * string fields and calls register(), which posts them to the doReg endpoint and closes the screen
 * when the reply's status is 1. A second button posts only the phone number to sendCode, and a
 * status of 1 in that reply starts a 90-second MyCountDownTimer that relabels the code button and
 * keeps it unclickable until it finishes. The string fields are shared state: the click handlers
 * write them, and each request's getParams reads them when Volley builds the body. onDestroy
 * cancels the timer held in mc.
 */
package com.bririlin.bibicargo.bibi;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bririlin.bibicargo.utils.ApiUtils;
import com.bririlin.bibicargo.utils.UtilSound;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页面
 */
@ContentView(R.layout.activity_bibi_user_register)
public class UserRegisterActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in onCreate; these view fields stay null until that call runs.
     */
    @ViewInject(R.id.et_username)
    private EditText et_username;
    @ViewInject(R.id.et_telephone)
    private EditText et_telephone;
    @ViewInject(R.id.et_new_password_one)
    private EditText et_new_password_one;
    @ViewInject(R.id.et_new_password_two)
    private EditText et_new_password_two;
    @ViewInject(R.id.et_email)
    private EditText et_email;
    @ViewInject(R.id.et_phone_code)
    private EditText et_phone_code;
    @ViewInject(R.id.et_friend_invite_code)
    private EditText et_friend_invite_code;

    /**
     * MyCountDownTimer relabels this button and makes it unclickable while a code countdown runs.
     */
    @ViewInject(R.id.button_register_code)
    private Button button_register_code;

    /**
     * Copies of the inputs taken at submit time; getParams reads these rather than the views, so
     * they must be set before register() is called.
     */
    private String username = "";
    private String telephone = "";
    private String password = "";
    private String phone_code = "";
    private String email = "";
    private String invite_code = "";
    /**
     * Built on every sendCode reply but started only when its status is 1; kept so onDestroy can
     * cancel it.
     */
    private MyCountDownTimer mc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields from the layout and binds the @OnClick methods that the
        // rest of this class relies on.
        ViewUtils.inject(this);
        setBackButtonVISIBLE();
        setTopTitle("用戶註冊");
        UtilSound.initSoundPool(this);
    }

    @OnClick(R.id.bt_submit)
    public void buttonRegister(View view) {
        // Checks run in screen order and stop at the first empty field, so each tap shows one
        // toast; email and invite code are not checked and may be sent empty.
        if (TextUtils.isEmpty(et_username.getText())){
            Toast.makeText(this, "請輸入姓名/稱呼", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(et_telephone.getText())){
            Toast.makeText(this, "請輸入手機號碼", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(et_phone_code.getText())){
            Toast.makeText(this, "請輸入驗證碼.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(et_new_password_one.getText())){
            Toast.makeText(this, "請輸入密碼", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(et_new_password_two.getText())){
            Toast.makeText(this, "請再次輸入密碼", Toast.LENGTH_SHORT).show();
            return;
        }
        // Compares the two passwords exactly, spaces and case included; e.g. "abc" and "abc "
        // differ and block submission.
        if (!(et_new_password_one.getText().toString()).equals((et_new_password_two.getText().toString()))){
            Toast.makeText(this, "輸入兩次密碼不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        username = et_username.getText().toString();
        // Unlike the code button, which trims the number, this copy keeps any surrounding spaces
        // and overwrites the trimmed value.
        telephone = et_telephone.getText().toString();
        password = et_new_password_two.getText().toString();
        phone_code = et_phone_code.getText().toString();
        email = et_email.getText().toString();
        invite_code = et_friend_invite_code.getText().toString();
        register();
    }

    /**
     * 注册
     */
    private void register() {
        // 创建一个请求队列
        RequestQueue requestQueue = getRequestQueue();
        String url = ApiUtils.getHost()+"/app/UserCenter/doReg";
        // Shows the wait indicator; the success and error listeners both hide it again.
        showWait(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showWait(false);
                System.out.println("请求成功，此处对请求结果进行处理:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without DoRegResponse, status or message throws JSONException and
                    // falls to the catch, which shows a generic failure toast.
                    JSONObject doRegResponse =jsonObject.getJSONObject("DoRegResponse");
                    int status = doRegResponse.getInt("status");
                    String message = doRegResponse.getString("message");
                    // finish() only asks the activity to close, so the sound and the server's
                    // message below still run on success, and on any other status the screen stays
                    // open showing that message.
                    if (status == 1) {
                      finish();
                    }
                    UtilSound.play(1);
                    Toast.makeText(UserRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserRegisterActivity.this, "請求失敗，系統異常", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on a timeout, a connection failure or an HTTP error status
                // alike, so all of them show the same text.
                Toast.makeText(UserRegisterActivity.this, "請求失敗，網絡超時", Toast.LENGTH_SHORT).show();
                showWait(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the form body, so it reads the field values as
                // they stand at that moment.
                Map<String, String> map = new HashMap<>();
                map.put("nickname", username);//用户姓名
                map.put("tel_code", phone_code);//验证码
                map.put("telephone", telephone);//手机
                map.put("password", password);//密码
                map.put("email", email);//邮箱
                map.put("invite_code", invite_code);//邀请码
                return map;
            }
        };
        // 60000 ms timeout, 0 retries, backoff 1, so a failed request reaches the error listener
        // once. The policy is set before the queue can send the request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     *
     * 获取注册验证码
     * @param view
     */
    @OnClick(R.id.button_register_code)
    public void buttonGetRegisterCode(View view) {
        // Requesting a code needs only the phone number; the other inputs are not checked here.
        if (TextUtils.isEmpty(et_telephone.getText())){
            Toast.makeText(this, "請輸入手機號碼", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimmed so spaces around the number are not posted to sendCode.
        telephone = et_telephone.getText().toString().trim();
        getPhoneCode();
    }

    /**
     * 获取验证码
     */
    private void getPhoneCode() {
        // 创建一个请求队列
        RequestQueue requestQueue = getRequestQueue();
        String url = ApiUtils.getHost()+"/app/UserCenter/sendCode";
        showWait(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showWait(false);
                System.out.println("请求成功，此处对请求结果进行处理:" + response);
                // A new timer is built on every reply, but only a status of 1 starts it, so after
                // a refused request the button stays usable.
                mc = new MyCountDownTimer(90000, 1000);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject sendCodeResponse =jsonObject.getJSONObject("SendCodeResponse");
                    int status = sendCodeResponse.getInt("status");
                    if (status == 1) {
                        mc.start();
                    }
                    String message = sendCodeResponse.getString("message");
                    Toast.makeText(UserRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserRegisterActivity.this, "請求失敗，系統異常", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // No timer starts on failure, so the code button stays clickable for another try.
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UserRegisterActivity.this, "請求失敗，網絡超時", Toast.LENGTH_SHORT).show();
                showWait(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("telephone", telephone);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mc is null until a sendCode reply has arrived; cancelling stops further ticks from
        // touching the button of a destroyed screen.
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * 定义一个CountDownTimer类
     *
     */
    private class MyCountDownTimer extends CountDownTimer {
        /**
         * Counts down millisInFuture and calls onTick about every countDownInterval ms;
         * getPhoneCode passes 90000 and 1000.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            button_register_code.setClickable(false);
            // Integer division drops the fraction, so 45300 ms left shows as 45秒.
            button_register_code.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            button_register_code.setText("重新獲取");
            // Restores the button once the 90 seconds have passed, so a new code can be requested.
            button_register_code.setClickable(true);
        }
    }
}
