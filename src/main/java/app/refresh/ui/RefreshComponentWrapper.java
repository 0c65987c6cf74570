package app.refresh.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import sg.a_2;
import sg.d_2;
import sg.e_2;
import sg.f_2;

import app.player.events.i_2;

/**
 * Every callback is forwarded to refreshComponent only when it is non-null and not this wrapper,
 * so a wrapper that wraps itself never recurses.
 */
public abstract class RefreshComponentWrapper extends RelativeLayout implements a_2 {

    public a_2 refreshComponent;
    public View contentView;
    public tg.c_2 spinnerStyle;

    public RefreshComponentWrapper(@NonNull View contentView) {
        // The content view becomes the wrapped component only if it implements a_2; otherwise
        // nothing is wrapped.
        this(contentView,contentView instanceof a_2? (a_2) contentView:null);
    }

    public RefreshComponentWrapper(@NonNull View content, @Nullable a_2 component) {
        super(content.getContext(), null, 0);

        contentView = content;

        refreshComponent = component;

        // When this wrapper and the component sit on opposite sides (sg.c_2 versus d_2) and the
        // component's spinner style is tg.c_2.h, the component's view is flipped vertically with
        // scaleY -1.
        if(this instanceof sg.c_2 && component instanceof d_2 && component.getSpinnerStyle() == tg.c_2.h) {
            component.getView().setScaleY(-1);
        } else if(this instanceof d_2 && refreshComponent instanceof sg.c_2 && refreshComponent.getSpinnerStyle() == tg.c_2.h) {
            component.getView().setScaleY(-1);
        }
    }

    public RefreshComponentWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    public boolean setEnablePullToRefresh(boolean enable) {
        return refreshComponent instanceof sg.c_2 && ((sg.c_2)refreshComponent).a(enable);
    }

    @Override
    @NonNull
    public tg.c_2 getSpinnerStyle() {
        // Lookup order: the explicit spinnerStyle first, then the wrapped component's style, then
        // the content's layout params, then a pick based on height, and finally tg.c_2.d. Every
        // result except the wrapped component's is stored in spinnerStyle.
        if (spinnerStyle != null) {
            return spinnerStyle;
        }

        if (refreshComponent != null && refreshComponent != this) {
            return refreshComponent.getSpinnerStyle();
        }

        if (contentView != null) {
            ViewGroup.LayoutParams lp =  contentView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                // Stored even when null; a null value falls through to the height check below.
                spinnerStyle = ((SmartRefreshLayout.LayoutParams) lp).b;
                if (spinnerStyle != null) {
                    return spinnerStyle;
                }
            }
            if (lp != null) {
                int h = lp.height;
                // A height of 0 or MATCH_PARENT takes the first entry of tg.c_2.i whose c flag is
                // set. If none has it, tg.c_2.d is used.
                if (h == 0 || h == LayoutParams.MATCH_PARENT) {//如果是0 或者 填充
                    for (tg.c_2 s : tg.c_2.i) {
                        if (s.c) {
                            return spinnerStyle = s;
                        }
                    }
                }
            }
        }

        return spinnerStyle = tg.c_2.d;
    }

    @Override
    public @NonNull
    View getView() {
        // With no content view, the wrapper itself is the view.
        return contentView == null ? this : contentView;
    }

    @Override
    public boolean equals(Object obj) {
        // Two components also count as equal when they expose the very same view object, even if
        // the wrapper objects differ.
        if (!super.equals(obj)) {
            return obj instanceof a_2 && getView() == ((a_2) obj).getView();
        }
        return true;
    }

    @Override
    public void b(@NonNull f_2 refreshLayout, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.b(refreshLayout, height, extendHeight);
        }
    }

    @Override
    public int c(@NonNull f_2 layout, boolean success) {
        if (refreshComponent!=null && refreshComponent != this) {
            return refreshComponent.c(layout, success);
        }
        return 0;
    }

    @Override
    public void f(@NonNull e_2 kernel, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.f(kernel,height,extendHeight);
        } else if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                SmartRefreshLayout.LayoutParams params = ((SmartRefreshLayout.LayoutParams) lp);
                kernel.o(this, params.a);
            }
        }
    }

    @Override
    public void i(float percent, int offset, int offsetMax) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.i(percent, offset, offsetMax);
        }
    }

    @Override
    public void e(@NonNull f_2 layout, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.e(layout, height, extendHeight);
        }
    }

    @Override
    public void p(boolean isDragging, float percent, int offset, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.p(isDragging, percent, offset, height, extendHeight);
        }
    }

    @Override
    public boolean k() {
        return refreshComponent != null && refreshComponent != this && refreshComponent.k();
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.setPrimaryColors(colors);
        }
    }

    @Override
    public boolean j(int damping, float velocityX, boolean enable) {
        // Always false; never forwarded to refreshComponent.
        return false;
    }

    @Override
    public void m(@NonNull f_2 refreshLayout, @NonNull tg.b_2 oldState, @NonNull tg.b_2 newState) {
        if (refreshComponent != null && refreshComponent != this) {
            // When the wrapper and the component sit on opposite sides, states flagged b are
            // converted with c(), and in the other direction states flagged a are converted with
            // b(). Both states are converted before forwarding.
            if (this instanceof sg.c_2 && refreshComponent instanceof d_2) {
                if (oldState.b) {
                    oldState = oldState.c();
                }
                if (newState.b) {
                    newState = newState.c();
                }
            } else if (this instanceof d_2 && refreshComponent instanceof sg.c_2) {
                if (oldState.a) {
                    oldState = oldState.b();
                }
                if (newState.a) {
                    newState = newState.b();
                }
            }
            i_2 itement = refreshComponent;
            if (itement != null) {
                itement.m(refreshLayout, oldState, newState);
            }
        }
    }
}
