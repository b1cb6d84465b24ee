/*
 * Shows the paged news list for a logged-in user, using a token kept in shared preferences. With a
 * token, initView builds the adapter and calls getData; without one, it clears the cache and shows
 * a login button. onRefresh, onResume and onLoad set pn and type and then call getData, whose
 * request sends pn, page_size and the token, and whose reply appends parsed News items to newsList
 * and posts a Handler message. The handler completes the AutoListView's refresh (what 0) or
 * load-more (what 1) indicator and redraws the list. Each created view gets its own Volley queue,
 * which onDestroyView cancels and stops.
 */
package com.bririlin.bibicargo.bibi.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bririlin.bibicargo.adapter.NewsAdapter;
import com.bririlin.bibicargo.bibi.BaseFragment;
import com.bririlin.bibicargo.bibi.LoginActivity;
import com.bririlin.bibicargo.bibi.R;
import com.bririlin.bibicargo.bibi.ShiDaWebViewActivity;
import com.bririlin.bibicargo.model.News;
import com.bririlin.bibicargo.ui.widget.AutoListView;
import com.bririlin.bibicargo.utils.ApiUtils;
import com.bririlin.bibicargo.utils.JsonUtil;
import com.bririlin.bibicargo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment  implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
    @ViewInject(R.id.tv_title)
    private TextView titleView;

    @ViewInject(R.id.iv_back)
    private LinearLayout titleImageViewBack;

    /**
     * Hidden while the stored token is accepted and shown when it is missing or the server answers
     * code 405; clicking it opens LoginActivity.
     */
    @ViewInject(R.id.button_login)
    Button button_login;//重新登录

    private DashboardViewModel dashboardViewModel;

    View dashboardLayout=null;

    @ViewInject(R.id.list)
    private AutoListView listView;

    @ViewInject(R.id.list_lay)
    LinearLayout list_lay;

    /**
     * Page number sent with each request; page 1 makes the reply replace the list instead of
     * appending to it.
     */
    private int pn = 1;
    private int page_size = 10;
    private String token = "";
    /**
     * Chooses which indicator the reply completes: 0 after a refresh, 1 after a load more. It is
     * not the type parameter sent to the server, which is always 3.
     */
    private int type = 1;
    WindowManager windowManager;
    int screenWidth;
    boolean hasMeasured = false;
    /**
     * Backing list shared with the adapter; replies change it, and the handler tells the adapter
     * to redraw.
     */
    private ArrayList<News> newsList = new ArrayList<News>();
    private NewsAdapter adapter;
    private RequestQueue requestQueue;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the list size after the reply, or 0 when a page came back empty, and is
            // passed on to the list view.
            int resultSize = msg.arg1;
            // what: 0 = refresh finished, 1 = load more finished
            switch (msg.what) {
                case 0:
                    listView.onRefreshComplete();
                    break;
                case 1:
                    listView.onLoadComplete();
                    break;
            }
            listView.setResultSize(resultSize);
            // With no stored token there is no adapter, but a reply still completes the indicator.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        dashboardViewModel =
                ViewModelProviders.of(this).get(DashboardViewModel.class);
        dashboardLayout = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // 创建一个请求队列
        requestQueue = Volley.newRequestQueue(getContext());
        ViewUtils.inject(this, dashboardLayout);
        initView();

        return dashboardLayout;
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        titleView.setText("消息列表");
        button_login.setVisibility(View.GONE);
        titleImageViewBack.setVisibility(View.GONE);
        SharedPreferences sp = getContext().getSharedPreferences(
                "jrdr.setting", Context.MODE_PRIVATE);
        // A missing token reads as empty, which takes the else branch.
        token = sp.getString("token", "");
        if (Utils.isNotEmpty(token)) {
            windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            list_lay = dashboardLayout.findViewById(R.id.list_lay);
            ViewTreeObserver viewTreeObserver = list_lay.getViewTreeObserver();
            viewTreeObserver
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (!hasMeasured) {
                                hasMeasured = true;
                            }
                            return true;
                        }
                    });
            initData();
        } else {
            // With no token, the adapter and the refresh and load listeners are never set up.
            clearCache(getContext());
            button_login.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), "登錄狀態失效，請重新登錄", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.button_login)
    public void buttonLogin(View view) {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The request is only queued here; Volley delivers replies on the main thread, so the
        // adapter below is set before any reply runs.
        getData();
        adapter = new NewsAdapter(getContext(), newsList);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        // Sent before the reply arrives, so arg1 is the size of the list as it stood, 0 on first
        // creation; what 1 completes the load indicator.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.arg1 = newsList.size();
        handler.sendMessage(msg);
        itemOnClick();

    }

    /**
     * item点击事件
     */
    private void itemOnClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //跳转新闻详情页面
                Intent intent = new Intent(getContext(), ShiDaWebViewActivity.class);
                intent.putExtra("webViewType", "newsById");
                // The clicked position is one ahead of its index in newsList; e.g. position 1
                // opens newsList.get(0).
                intent.putExtra("newId", newsList.get(position - 1).getId());
                startActivity(intent);

            }
        });
    }

    private void getData() {
        String url = ApiUtils.getHost() + "/app/NewsManage/list";
        showWait(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showWait(false);
                // The list is cleared on page 1 when the reply arrives, so a second page-1 reply,
                // such as the one from onResume after initData, replaces the items rather than
                // repeating them.
                if (pn == 1) {
                    newsList.clear();
                }
                Message msg = handler.obtainMessage();
                System.out.println("请求成功，此处对请求结果进行处理:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject newsListResponse = jsonObject.getJSONObject("NewsListResponse");
                    int code = newsListResponse.getInt("code");
                    String message = newsListResponse.getString("message");
                    // 405 is treated as an expired login. The handler still completes the refresh
                    // or load indicator, with no items to load more after.
                    if (code == 405) {
                        clearCache(getContext());
                        button_login.setVisibility(View.VISIBLE);
                    } else {
                        button_login.setVisibility(View.GONE);
                        JSONObject listResult = newsListResponse.getJSONObject("listResult");
                        JSONObject newsListJson = listResult.getJSONObject("NewsList");
                        JSONArray list = newsListJson.getJSONArray("list");
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject newsJson = list.getJSONObject(i);
                                News news = JsonUtil.jsonToBean(newsJson, News.class);
                                newsList.add(news);
                            }
                            // Total count after appending; e.g. 10 items already held plus 10 new
                            // gives 20.
                            msg.arg1 = newsList.size();
                        } else {
                            msg.arg1 = 0;
                        }
                    }
                    // type is read when the reply runs, so it reflects the most recent caller.
                    msg.what = type;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), "請求失敗，網絡超時", Toast.LENGTH_SHORT).show();
                showWait(false);
                // A failed page is asked for again by the next load, and the indicator completes.
                if (pn > 1) {
                    pn = pn - 1;
                }
                handler.sendMessage(handler.obtainMessage(type, newsList.size(), 0));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body, so pn is read at send time; the type
                // sent is fixed at 3 whatever the type field holds.
                Map<String, String> map = new HashMap<String, String>();
                map.put("pn", String.valueOf(pn));
                map.put("page_size", String.valueOf(page_size));
                map.put("type", String.valueOf(3));
                map.put("token", token);
                return map;
            }
        };
        // The policy is set before the queue can send the request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     * 下拉加载
     */
    @Override
    public void onRefresh() {
        // Back to page 1 so the reply replaces the list; what 0 completes the pull-down indicator.
        pn = 1;
        type = 0;
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads page 1, and that reply replaces any further pages
        // already loaded.
        type = 0;
        pn = 1;
        getData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies still pending are dropped, so none reaches a fragment that has left, and the
        // queue's threads end.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // After stop the queue sends nothing more; the next onCreateView builds a new one.
        requestQueue.stop();
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoad() {
        // what 1 makes the reply complete the load-more indicator; e.g. after page 1 this requests
        // page 2, and the reply appends it to the list.
        type = 1;
        // pn advances before the request and is stepped back if it fails.
        pn = pn + 1;
        getData();
    }
}
