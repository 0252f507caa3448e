/*
 * Full-screen consent popup whose text carries two tappable policy links and whose agree and deny
 * controls report to a listener. The constructor inflates pop_permission, wires the controls and
 * styles the text. The owner sets the listener and calls show with a view that is already attached
 * to a window. Until a listener is set, taps on agree or deny do nothing.
 */
package com.meldevio.FindingGame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopPermission extends PopupWindow {

    private static final String URL_PRIVACY_POLICY =
            "http://cdn.findgame.example/resource/file/service_policy/findgame_oversea/cn/privacy-policy.html";
    private static final String URL_TERM_OF_USE =
            "http://cdn.findgame.example/resource/file/service_policy/findgame_oversea/cn/service-policy.html";

    private final Context mContext;
    private IPopPermissionActionListener iPopPermissionActionListener;

    public PopPermission(Context context) {
        mContext = context;
        // MATCH_PARENT in both directions, together with disabled clipping, lets the window cover
        // the whole display, beyond the normal screen bounds.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        View inflate = LayoutInflater.from(context).inflate(R.layout.pop_permission, null);
        setContentView(inflate);
        setClippingEnabled(false);
        TextView tvContent = inflate.findViewById(R.id.tv_content);
        TextView tvAccess = inflate.findViewById(R.id.tv_permission_access);
        View ivAgree = inflate.findViewById(R.id.iv_agree);
        TextView tvPermissionDeny = inflate.findViewById(R.id.tv_permission_deny);
        initTvContent(context, tvContent);
        // The null checks mean that a tap made before a listener is set is ignored rather than
        // failing.
        ivAgree.setOnClickListener(v -> {
            if (iPopPermissionActionListener != null) {
                iPopPermissionActionListener.onPermissionGrant();
            }
        });
        tvPermissionDeny.setOnClickListener(v -> {
            if (iPopPermissionActionListener != null) {
                iPopPermissionActionListener.onPermissionDeny();
            }
        });
    }

    public void setPopPermissionActionListener(IPopPermissionActionListener listener) {
        this.iPopPermissionActionListener = listener;
    }

    public void show(View parent) {
        // NO_GRAVITY with offsets 0,0 places the popup at the top-left of the parent's window.
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    private void initTvContent(Context mContext, TextView view) {
        SpannableStringBuilder objSpanlIn = new SpannableStringBuilder();
        String content = mContext.getResources().getString(R.string.permission_content);
        // The resource text must contain both markers, because indexOf returns -1 otherwise and
        // setSpan throws on a negative start. Each marker is six characters including its
        // brackets, hence the +6. For example, a marker at index 3 spans 3 to 9, with the end
        // exclusive.
        int indexPrivacyPolicyStart = content.indexOf("《隐私政策》");
        int indexPrivacyPolicyEnd = indexPrivacyPolicyStart + 6;
        int termOfUseStart = content.indexOf("《服务协议》");
        int termOfUseEnd = termOfUseStart + 6;
        SpannableString objSpanl = new SpannableString(content);

        //隐私政策协议
        ClickableSpan clickPrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse(URL_PRIVACY_POLICY);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Opens from the context that built the popup. Failures such as having no app
                    // to handle the link are swallowed.
                    if (mContext != null) {
                        mContext.startActivity(intent);
                    }
                } catch (Exception ignore) {
                }
            }

            // Does not call super, so the default link colour and underline are not applied; the
            // ForegroundColorSpan supplies the colour instead.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        objSpanl.setSpan(clickPrivacyPolicy, indexPrivacyPolicyStart, indexPrivacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        objSpanl.setSpan(new ForegroundColorSpan(Color.parseColor("#276DFC")), indexPrivacyPolicyStart, indexPrivacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        //软件服务协议
        ClickableSpan clickTermOfUse = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse(URL_TERM_OF_USE);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (mContext != null) {
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        objSpanl.setSpan(clickTermOfUse, termOfUseStart, termOfUseEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        objSpanl.setSpan(new ForegroundColorSpan(Color.parseColor("#3F77FD")), termOfUseStart, termOfUseEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        objSpanlIn.append(objSpanl);
        view.setText(objSpanlIn);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the links would not
        // respond.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Called from the click handlers of the agree view and the deny text respectively.
     */
    public interface IPopPermissionActionListener {
        void onPermissionGrant();

        void onPermissionDeny();
    }
}
