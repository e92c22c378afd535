package app.config;

import android.content.Context;

public final  class ContextStringListener implements s.o_2.b_2<String>{
    public final Context appContext;

    public ContextStringListener(Context appContext) {
        this.appContext = appContext;
    }
}
