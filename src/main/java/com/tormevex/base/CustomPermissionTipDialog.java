package com.tormevex.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains why one or two permissions are asked for; shown at the top of the screen while the
 * system prompt is up, and dismissed by PermissionUtils when the user has answered.
 */
public class CustomPermissionTipDialog extends DialogFragment {
    private String title;
    private String content;
    private String titleSecond;
    private String contentSecond;

    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_TITLE_SECOND = "title_second";
    private static final String ARG_CONTENT_SECOND = "content_second";

    public static CustomPermissionTipDialog newInstance() {
        CustomPermissionTipDialog dialog = new CustomPermissionTipDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
        putArg(ARG_TITLE, title);
    }

    public void setContent(String content) {
        this.content = content;
        putArg(ARG_CONTENT, content);
    }

    public void setTitleSecond(String titleSecond) {
        this.titleSecond = titleSecond;
        putArg(ARG_TITLE_SECOND, titleSecond);
    }

    public void setContentSecond(String contentSecond) {
        this.contentSecond = contentSecond;
        putArg(ARG_CONTENT_SECOND, contentSecond);
    }

    private void putArg(String key, String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(key, value);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_fragment_request_permission_explain, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE, title);
            content = args.getString(ARG_CONTENT, content);
            titleSecond = args.getString(ARG_TITLE_SECOND, titleSecond);
            contentSecond = args.getString(ARG_CONTENT_SECOND, contentSecond);
        }
        final List<String[]> items = new ArrayList<>();
        items.add(new String[]{title, content});
        if (titleSecond != null) {
            items.add(new String[]{titleSecond, contentSecond});
        }
        RecyclerView list = view.findViewById(R.id.explain_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.base_item_request_permission_explain, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(items.get(position)[0]);
                ((TextView) holder.itemView.findViewById(R.id.explain)).setText(items.get(position)[1]);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
