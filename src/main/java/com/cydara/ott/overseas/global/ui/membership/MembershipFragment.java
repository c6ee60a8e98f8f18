/*
 * Builds the Membership page from the user that NetworkRepository already holds, with no request
 * of its own, as an account id row and a customer stage row.
 */
package com.cydara.ott.overseas.global.ui.membership;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.Customer;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's membership: account id and member stage.
 */
public class MembershipFragment extends MePageFragment {

    public static MembershipFragment newInstance(String param) {
        return withParam(new MembershipFragment(), param);
    }

    @Override
    protected int getTitleId() {
        return R.string.membership;
    }

    @Override
    protected void loadRows() {
        List<String> rows = new ArrayList<>();
        Customer customer = NetworkRepository.getInstance().getUser().getCustomer();
        // Without a customer both rows are skipped, and setRows shows the empty text instead.
        if (customer != null) {
            // A null account id prints as "null", because String.valueOf on a null Integer gives
            // that string.
            rows.add(getString(R.string.me_account_id, String.valueOf(customer.getAccountId())));
            rows.add(getString(R.string.me_customer_stage, customer.getCustomerStage()));
        }
        setRows(rows);
    }
}
