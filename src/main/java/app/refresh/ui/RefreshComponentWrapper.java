/*
 * A RelativeLayout that acts as a SmartRefreshLayout refresh component around any content view.
 * When a RefreshComponent is wrapped, most callbacks are forwarded to it; otherwise they do
 * nothing, and getView hands the content view to the layout. The spinner style is worked out
 * lazily and cached. When the wrapper and the wrapped component sit on opposite sides, the view is
 * flipped and header and footer states are converted. Whether this instance counts as a header or
 * a footer comes only from the instanceof checks on this.
 */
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

import com.scwang.smart.refresh.layout.api.RefreshComponent;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

import com.scwang.smart.refresh.layout.listener.OnStateChangedListener;

public abstract class RefreshComponentWrapper extends RelativeLayout implements RefreshComponent {

    /**
     * May be null, and may even be this wrapper. Every forwarding method rejects both cases,
     * because forwarding to this would call the same method again without end.
     */
    public RefreshComponent refreshComponent;
    public View contentView;
    /**
     * Public cache. Once it is non-null, getSpinnerStyle returns it unchanged, so setting it
     * directly overrides every other source.
     */
    public SpinnerStyle spinnerStyle;

    public RefreshComponentWrapper(@NonNull View contentView) {
        // The content view becomes the wrapped component only if it implements RefreshComponent; otherwise
        // nothing is wrapped.
        this(contentView,contentView instanceof RefreshComponent? (RefreshComponent) contentView:null);
    }

    public RefreshComponentWrapper(@NonNull View content, @Nullable RefreshComponent component) {
        // The wrapper borrows the content's context and uses no attributes and a default style of
        // 0.
        super(content.getContext(), null, 0);

        contentView = content;

        refreshComponent = component;

        // When this wrapper and the component sit on opposite sides (RefreshFooter versus RefreshHeader) and the
        // component's spinner style is SpinnerStyle.MatchLayout, the component's view is flipped vertically with
        // scaleY -1.
        if(this instanceof RefreshFooter && component instanceof RefreshHeader && component.getSpinnerStyle() == SpinnerStyle.MatchLayout) {
            component.getView().setScaleY(-1);
        } else if(this instanceof RefreshHeader && refreshComponent instanceof RefreshFooter && refreshComponent.getSpinnerStyle() == SpinnerStyle.MatchLayout) {
            // refreshComponent already holds component here, so this branch mirrors the first with
            // the header and footer roles swapped.
            component.getView().setScaleY(-1);
        }
    }

    /**
     * Leaves contentView and refreshComponent null. getView then returns this wrapper, every
     * forwarding method does nothing, and getSpinnerStyle ends at Translate.
     */
    public RefreshComponentWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("RestrictedApi")
    public boolean setEnablePullToRefresh(boolean enable) {
        // Returns false unless the wrapped component is a footer. In that case enable is passed to
        // setNoMoreData and that call's result is returned.
        return refreshComponent instanceof RefreshFooter && ((RefreshFooter)refreshComponent).setNoMoreData(enable);
    }

    @Override
    @NonNull
    public SpinnerStyle getSpinnerStyle() {
        // Lookup order: the explicit spinnerStyle first, then the wrapped component's style, then
        // the content's layout params, then a pick based on height, and finally SpinnerStyle.Translate. Every
        // result except the wrapped component's is stored in spinnerStyle.
        if (spinnerStyle != null) {
            return spinnerStyle;
        }

        if (refreshComponent != null && refreshComponent != this) {
            // Not cached, so a change in the component's style shows up on the next call.
            return refreshComponent.getSpinnerStyle();
        }

        if (contentView != null) {
            ViewGroup.LayoutParams lp =  contentView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                // Stored even when null. A null value falls through to the height check below.
                spinnerStyle = ((SmartRefreshLayout.LayoutParams) lp).spinnerStyle;
                if (spinnerStyle != null) {
                    return spinnerStyle;
                }
            }
            if (lp != null) {
                int h = lp.height;
                // A height of 0 or MATCH_PARENT takes the first entry of SpinnerStyle.values whose scale flag is
                // set. If none has it, SpinnerStyle.Translate is used.
                if (h == 0 || h == LayoutParams.MATCH_PARENT) {//如果是0 或者 填充
                    // Example: a height of 0 or MATCH_PARENT (-1) picks the first scaling entry,
                    // while WRAP_CONTENT (-2) or a fixed 120 px skips on to Translate.
                    for (SpinnerStyle s : SpinnerStyle.values) {
                        if (s.scale) {
                            return spinnerStyle = s;
                        }
                    }
                }
            }
        }

        return spinnerStyle = SpinnerStyle.Translate;
    }

    @Override
    public @NonNull
    View getView() {
        // Without content, the wrapper itself is the view the layout measures and moves.
        return contentView == null ? this : contentView;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            // When super finds them unequal, any RefreshComponent whose getView() is the same
            // object still counts as equal, so two wrappers around the same content view compare
            // equal.
            return obj instanceof RefreshComponent && getView() == ((RefreshComponent) obj).getView();
        }
        return true;
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.onReleased(refreshLayout, height, extendHeight);
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        if (refreshComponent!=null && refreshComponent != this) {
            return refreshComponent.onFinish(layout, success);
        }
        // Without a component, 0 is returned.
        return 0;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.onInitialized(kernel,height,extendHeight);
        } else if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                SmartRefreshLayout.LayoutParams params = ((SmartRefreshLayout.LayoutParams) lp);
                // With no component to forward to, the kernel is asked to draw the background
                // colour from the content's SmartRefreshLayout params behind this wrapper. Other
                // layout params draw nothing.
                kernel.requestDrawBackgroundFor(this, params.backgroundColor);
            }
        }
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int offsetMax) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.onHorizontalDrag(percent, offset, offsetMax);
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.onStartAnimator(layout, height, extendHeight);
        }
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int extendHeight) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.onMoving(isDragging, percent, offset, height, extendHeight);
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // False without a component, so horizontal drag is then reported as unsupported.
        return refreshComponent != null && refreshComponent != this && refreshComponent.isSupportHorizontalDrag();
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {
        if (refreshComponent!=null && refreshComponent != this) {
            refreshComponent.setPrimaryColors(colors);
        }
    }

    @Override
    public boolean autoOpen(int damping, float velocityX, boolean enable) {
        // Always false, whatever the damping, velocity or enable flag. The wrapper never opens
        // itself and does not forward this call.
        return false;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        if (refreshComponent != null && refreshComponent != this) {
            // When the wrapper and the component sit on opposite sides, footer states are
            // converted with toHeader(), and in the other direction header states are converted with
            // toFooter(). Both states are converted before forwarding.
            if (this instanceof RefreshFooter && refreshComponent instanceof RefreshHeader) {
                if (oldState.isFooter) {
                    oldState = oldState.toHeader();
                }
                if (newState.isFooter) {
                    newState = newState.toHeader();
                }
            } else if (this instanceof RefreshHeader && refreshComponent instanceof RefreshFooter) {
                if (oldState.isHeader) {
                    oldState = oldState.toFooter();
                }
                if (newState.isHeader) {
                    newState = newState.toFooter();
                }
            }
            // The states passed on here may be the converted ones, so the component always
            // receives states for its own side.
            OnStateChangedListener itement = refreshComponent;
            if (itement != null) {
                itement.onStateChanged(refreshLayout, oldState, newState);
            }
        }
    }
}
