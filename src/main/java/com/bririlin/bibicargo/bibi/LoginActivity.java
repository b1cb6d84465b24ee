/*
 * Signs a user in with phone and password. A status-1 reply stores userId, nickname, token and
 * telephone in the "jrdr.setting" preferences and opens BottomNavigationActivity. onCreate reads
 * the same file: a non-empty token skips straight to BottomNavigationActivity, and a stored
 * telephone prefills the number field. Links open ForgetPwdActivity and UserRegisterActivity, and
 * Back returns to LauncherActivity.
 */
package com.bririlin.bibicargo.bibi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.bririlin.bibicargo.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.et_telephone)
    private EditText et_telephone;
    @ViewInject(R.id.et_password)
    private EditText et_password;

    /**
     * Filled by buttonLogin right before login() and read by getParams. The telephone saved after
     * a successful login is this trimmed value.
     */
    private String telephone;
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTopTitle("登錄");
        setBackButtonVISIBLE();
        UtilSound.initSoundPool(this);
        // The name must match the file written after a successful login, or the token check here
        // never sees a saved session.
        SharedPreferences sharedPreferences = getSharedPreferences("jrdr.setting", MODE_PRIVATE);
        String token = sharedPreferences.getString("token", "");
        // This local shadows the telephone field and is used only to prefill the input.
        String telephone = sharedPreferences.getString("telephone", "");
        if (Utils.isNotEmpty(token)){
            Intent intent = new Intent(this,BottomNavigationActivity.class);
            startActivity(intent);
            this.finish();
        }
        if (Utils.isNotEmpty(telephone)){
            et_telephone.setText(telephone);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&(event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.setClass(this, LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);///加入标记，防止创建多个LauncherActivity实例
            startActivity(intent);
            this.finish();

            return true;
        }
        return false;


    }


    @OnClick(R.id.button_login)
    public void buttonLogin(View view){
        // Both checks use the untrimmed text, and the values are trimmed only afterwards for
        // sending.
        if (TextUtils.isEmpty(et_telephone.getText())||TextUtils.isEmpty(et_password.getText())){
            Toast.makeText(this,"手機號碼或密碼不能為空",Toast.LENGTH_SHORT).show();
        }else {
            telephone = et_telephone.getText().toString().trim();
            password = et_password.getText().toString().trim();
            login();
        }

    }

    @OnClick(R.id.tv_forget_password)
    public void buttonForgetPwd(View view){
        Intent intent = new Intent(this,ForgetPwdActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.button_to_register)
    public void buttonRegister(View view){
        Intent intent = new Intent(this,UserRegisterActivity.class);
        startActivity(intent);
    }

    private void login(){
        RequestQueue requestQueue = getRequestQueue();
        String url = ApiUtils.getHost()+ "/app/UserCenter/Login";
        showWait(true);
        StringRequest stringRequest=new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        showWait(false);
                        try {
                            System.out.println("请求成功，此处对请求结果进行处理");
                            // The reply must hold LoginResponse with an int status and a string
                            // message. On status 1 it also needs a token and a User object with id
                            // and nickname. Every value is read before the preference editor is
                            // opened, so a missing key throws, shows the parse-error toast and
                            // saves nothing.
                            JSONObject jsonObject = new JSONObject(s).getJSONObject("LoginResponse");
                            int status = jsonObject.getInt("status");
                            String message = jsonObject.getString("message");
                            // Only status 1 logs in; any other status shows the server's message.
                            if (status==1){
                                //token
                                String token = jsonObject.getString("token");
                                //nick name
                                JSONObject jsonUser = jsonObject.getJSONObject("User");
                                int userId = jsonUser.getInt("id");
                                String nickName = jsonUser.getString("nickname");


                                // commit writes synchronously, so the session is stored before
                                // BottomNavigationActivity starts.
                                SharedPreferences.Editor edit = LoginActivity.this.getSharedPreferences("jrdr.setting", MODE_PRIVATE).edit();
                                edit.putString("userId", String.valueOf(userId));
                                edit.putString("nickname", nickName);
                                edit.putString("token", token);
                                edit.putString("telephone", telephone);
                                edit.commit();
                                Intent intent = new Intent(LoginActivity.this,BottomNavigationActivity.class);
                                startActivity(intent);
                                Toast.makeText(LoginActivity.this,"登錄成功",Toast.LENGTH_SHORT).show();
                                UtilSound.play(1);
                                Toast.makeText(LoginActivity.this,message,Toast.LENGTH_SHORT).show();
                                // Finishing removes the login screen from the back stack under the
                                // opened screen.
                                LoginActivity.this.finish();

                            } else {
                                Toast.makeText(LoginActivity.this,message,Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this,"解析JSON異常",Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley reports every failure here, timeouts included, and the toast
                        // always blames a network timeout.
                        Toast.makeText(LoginActivity.this,"請求失敗，網絡超時",Toast.LENGTH_SHORT).show();
                        showWait(false);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Read when Volley builds the POST body, which is after buttonLogin has set both
                // fields.
                Map<String,String> params=new HashMap<String,String>();
                params.put("telephone",telephone);
                params.put("password",password);

                return params;
            }
        };
        //设置超时的时间
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,0,1f));
        //添加到请求队列
        requestQueue.add(stringRequest);
    }
}
