// Stand-in for xUtils' ViewUtils (served by no registry here): sets the @ContentView layout, binds each
// @ViewInject field to its view and each @OnClick method as its views' click listener.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

    private interface ViewFinder {
        View findViewById(int id);
    }

    public static void inject(Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        inject(activity, activity::findViewById);
    }

    public static void inject(Object handler, View view) {
        inject(handler, view::findViewById);
    }

    private static void inject(final Object handler, ViewFinder finder) {
        try {
            for (Field field : handler.getClass().getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject != null) {
                    field.setAccessible(true);
                    field.set(handler, finder.findViewById(viewInject.value()));
                }
            }
            for (final Method method : handler.getClass().getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) {
                    continue;
                }
                method.setAccessible(true);
                for (int id : onClick.value()) {
                    finder.findViewById(id).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                method.invoke(handler, v);
                            } catch (ReflectiveOperationException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
