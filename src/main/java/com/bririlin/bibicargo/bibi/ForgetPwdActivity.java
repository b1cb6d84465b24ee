/*
 * Resets a password by phone in two steps: one button asks the server to send a code to the
 * entered number, and another checks the form and posts the number, code and new password. Both
 * click handlers copy the field values into instance fields just before queuing a request, and
 * each request's getParams reads those fields when Volley builds the POST body. When the code
 * request answers with status 1, a 90-second countdown locks the code button and shows the seconds
 * left, and onDestroy cancels it. A status-1 answer to the reset request closes the screen.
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

@ContentView(R.layout.activity_bibi_user_forget_pwd)
public class ForgetPwdActivity extends BaseActivity {

    @ViewInject(R.id.et_telephone)
    private EditText et_telephone;
    @ViewInject(R.id.et_phone_code)
    private EditText et_phone_code;
    @ViewInject(R.id.button_phone_code)
    private Button button_phone_code;
    @ViewInject(R.id.new_password_one)
    private EditText new_password_one;
    @ViewInject(R.id.new_password_two)
    private EditText new_password_two;

    /**
     * Set by both click handlers and read by both requests' getParams, so it holds whatever number
     * was last clicked with.
     */
    private String telephone;
    private String phone_code;
    /**
     * Comes from the second password field, trimmed, and only after both fields have matched.
     */
    private String password;
    /**
     * Stays null until the first code reply arrives, and each later reply replaces it with a new
     * timer.
     */
    private MyCountDownTimer myCountDownTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the layout, the ViewInject fields and the OnClick handlers, so it must run before
        // any of those fields is used.
        ViewUtils.inject(this);
        setBackButtonVISIBLE();
        setTopTitle("找回密碼");
        // Runs once here so that the UtilSound.play(1) calls in the response handlers have their
        // pool ready.
        UtilSound.initSoundPool(this);
    }

    @OnClick(R.id.button_update)
    public void buttonUpdate(View view){
        if (TextUtils.isEmpty(et_telephone.getText())){
            Toast.makeText(this,"請輸入手機號碼",Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(et_phone_code.getText())){
            Toast.makeText(this,"請輸入驗證碼.",Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(new_password_one.getText())){
            Toast.makeText(this,"請輸入新密碼",Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(new_password_two.getText())){
            Toast.makeText(this,"請再次輸入密碼",Toast.LENGTH_SHORT).show();
        }else if (!new_password_one.getText().toString().equals(new_password_two.getText().toString())){
            Toast.makeText(this,"輸入兩次密碼不一致",Toast.LENGTH_SHORT).show();
        }else {
            telephone = et_telephone.getText().toString().trim();
            phone_code = et_phone_code.getText().toString().trim();
            password = new_password_two.getText().toString().trim();
            confirm();
        }

    }



    private void confirm(){
        // The screen's one request queue serves every submit.
        RequestQueue requestQueue = getRequestQueue();
        String url = ApiUtils.getHost()+ "/app/UserCenter/forgetPwdPost";
        // Both listeners pass false to showWait, so the wait state ends on success, on a parse
        // error and on a network failure alike.
        showWait(true);
        StringRequest stringRequest=new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        showWait(false);
                        System.out.println("请求成功，此处对请求结果进行处理:"+s);
                        try {
                            // The reply must be a JSON object holding ForgetPwdPostResponse with
                            // an int status and a string message. A missing key throws
                            // JSONException and shows the generic system-error toast.
                            JSONObject jsonObject = new JSONObject(s).getJSONObject("ForgetPwdPostResponse");
                            int status = jsonObject.getInt("status");
                            String message = jsonObject.getString("message");
                            // Any status other than 1 leaves the form open for another try. In
                            // both cases the server's message is toasted.
                            if (status==1){
                                ForgetPwdActivity.this.finish();
                            }
                            UtilSound.play(1);
                            Toast.makeText(ForgetPwdActivity.this,message,Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ForgetPwdActivity.this,"請求失敗，系統異常",Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        Toast.makeText(ForgetPwdActivity.this,"請求失敗，網絡超時",Toast.LENGTH_SHORT).show();
                        showWait(false);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // This runs when Volley builds the body, not when the request is created, so it
                // sees the field values set by the click handler.
                Map<String,String> params=new HashMap<String,String>();
                params.put("telephone",telephone);
                params.put("password",password);
                params.put("tel_code",phone_code);
                return params;
            }
        };
        // 60 s timeout, 0 retries, backoff 1.0: the POST is sent once and fails after one minute
        // without a reply. The policy is set before the queue can send it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,0,1f));
        requestQueue.add(stringRequest);
        
        
    }

    @OnClick(R.id.button_phone_code)
    public void buttonGetPhoneCode(View view){

        // The number is trimmed before the empty check, so a field of only spaces counts as empty
        // here, unlike in buttonUpdate.
        telephone = et_telephone.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)){
            Toast.makeText(this,"請輸入手機號碼",Toast.LENGTH_SHORT).show();
        }else {
            getPhoneCode();
        }

    }

    private void getPhoneCode(){
        RequestQueue requestQueue = getRequestQueue();
        String url = ApiUtils.getHost()+ "/app/UserCenter/sendForgetCode";
        showWait(true);
        StringRequest stringRequest=new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        showWait(false);
                        System.out.println("请求成功，此处对请求结果进行处理:"+s);
                        //开始倒计时
                        myCountDownTimer = new MyCountDownTimer(90*1000, 1000);

                        // The timer is built on every successful HTTP reply but is started only
                        // below, on status 1. Any other status leaves the button usable.
                        try {
                            JSONObject jsonObject = new JSONObject(s).getJSONObject("SendForgetCodeResponse");
                            int status = jsonObject.getInt("status");
                            // 90*1000 ms with 1000 ms ticks gives a label that counts down in
                            // whole seconds from about 90, after which onFinish re-enables the
                            // button.
                            if (status==1){
                                myCountDownTimer.start();
                            }

                            UtilSound.play(1);
                            String message = jsonObject.getString("message");
                            Toast.makeText(ForgetPwdActivity.this,message,Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ForgetPwdActivity.this,"請求失敗，系統異常",Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        Toast.makeText(ForgetPwdActivity.this,"請求失敗，網絡超時",Toast.LENGTH_SHORT).show();
                        showWait(false);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params=new HashMap<String,String>();
                params.put("telephone",telephone);
                return params;
            }
        };
        // Same policy as in confirm: a single attempt with a 60-second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,0,1f));
        requestQueue.add(stringRequest);



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a code reply has arrived. Cancelling it keeps later ticks
        // from writing to the button of a destroyed screen.
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }

    /**
     * It is an inner, non-static class so that its callbacks can reach button_phone_code.
     */
    private class MyCountDownTimer extends CountDownTimer{

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // The button is made unclickable again on every tick, and only onFinish makes it
            // clickable.
            button_phone_code.setClickable(false);
            button_phone_code.setText((millisUntilFinished / 1000)+"秒" );
        }

        @Override
        public void onFinish() {
            button_phone_code.setText("重新獲取");
            button_phone_code.setClickable(true);
        }
    }
}
