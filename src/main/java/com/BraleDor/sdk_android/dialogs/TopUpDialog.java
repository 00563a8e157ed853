/*
 * Builds one button per id from GameSDK.getTopupProductIds, each tagged with its product id. It
 * then asks GameSDK for all prices in a single call and rewrites the button texts when they
 * arrive. Clicks are sorted by view id for the close button and by a String tag for product
 * buttons. A product tap reads the stored UserInfo and passes product, server id, role id and user
 * name to GameSDK.payment. The dialog closes without waiting for the purchase result.
 */
package com.BraleDor.sdk_android.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.services.GooglePlayBillingService;

import java.util.Map;

/**
 * Lists the top-up products, one button each, with the price Play returns for it. Tapping a
 * product starts its Play purchase for the stored user and closes the dialog.
 */
public class TopUpDialog extends CustomDialog implements View.OnClickListener {
    private final Context _context;
    /**
     * The server and role the purchase is for, passed unchanged into every payment call.
     */
    private final String _serverId;
    private final String _roleId;

    private LinearLayout productList;

    public TopUpDialog(Context context, String serverId, String roleId) {
        super(context);
        _context = context;
        _serverId = serverId;
        _roleId = roleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_top_up);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        closeImageBtn.setOnClickListener(this);

        // Each product button carries its product id as tag; its text is the id until a price
        // arrives.
        productList = findViewById(R.id.product_list);
        String[] productIds = GameSDK.getInstance().getTopupProductIds();
        LayoutInflater inflater = LayoutInflater.from(_context);
        for (String productId : productIds) {
            // Inflated with productList as parent but not attached, so the item's layout
            // parameters apply before addView.
            Button productBtn = (Button) inflater.inflate(R.layout.item_top_up_product, productList, false);
            productBtn.setText(productId);
            productBtn.setTag(productId);
            productBtn.setOnClickListener(this);
            productList.addView(productBtn);
        }

        // Called only after every button is added, because the price callback walks productList's
        // children.
        loadPrices(productIds);
    }

    /**
     * Products missing from Play's answer keep the bare id.
     */
    private void loadPrices(String[] productIds) {
        showLoadingView();
        GameSDK.getInstance().getInAppAllProductPrices(productIds, new GooglePlayBillingService.AllPricesListener() {
            @Override
            public void onPricesReceived(Map<String, String> productPrices) {
                hideLoadingView();
                // Every child is cast to a Button with a String tag, which holds because only
                // product buttons are added to productList.
                for (int i = 0; i < productList.getChildCount(); i++) {
                    Button productBtn = (Button) productList.getChildAt(i);
                    String productId = (String) productBtn.getTag();
                    String price = productPrices.get(productId);
                    if (price != null) {
                        // The id and the price are joined by two spaces; for example, id "gem_100"
                        // with price "$0.99" shows "gem_100  $0.99".
                        productBtn.setText(productId + "  " + price);
                    }
                }
            }

            @Override
            public void onError(String error) {
                hideLoadingView();
                // After an error the buttons keep their bare ids and stay clickable, so a purchase
                // can still start without a price shown.
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (v.getTag() instanceof String) {
            // GooglePlayBillingService sends the fourth argument as the user name.
            UserInfo userInfo = DatabaseHelper.getInstance().getUserInfo();
            // With no stored user, an empty name is sent rather than stopping the purchase.
            String userName = userInfo != null ? userInfo.getUsername() : "";
            GameSDK.getInstance().payment((String) v.getTag(), _serverId, _roleId, userName);
            dismiss();
        }
    }
}
