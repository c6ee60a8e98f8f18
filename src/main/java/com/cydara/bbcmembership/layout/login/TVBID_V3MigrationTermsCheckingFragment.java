/*
 * Shows the terms-acceptance step of an account migration. The checkbox layout and the consent
 * keys that must be accepted depend on a region flag and a migration check result from 1 to 4.
 * newInstance stores the email, session token and result callback. The overridden updateView
 * builds the controls, and the overridden tvbid_submitButton checks the submitted JSON against
 * getCriteria. On a pass it starts the email-verification fragment with that JSON; when that
 * fragment reports a result, this screen pops itself and forwards the result to the stored
 * callback. Both the layout methods and the submit check call getCriteria, so the required keys
 * stay the same in both.
 */
package com.cydara.bbcmembership.layout.login;

import android.view.View;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.apiUtil.ExceptionLogWrapper;
import com.cydara.bbcmembership.components.TVBID_Utils;
import com.cydara.bbcmembership.components.utils.ResolveCallback;
import com.cydara.bbcmembership.layout.tnc.TVBID_TNCCheckboxFragment_EU_BASE;

import org.json.JSONException;
import org.json.JSONObject;

public class TVBID_V3MigrationTermsCheckingFragment extends TVBID_TNCCheckboxFragment_EU_BASE {

    /**
     * Selects the case in getCriteria and in both layout methods. A value other than 1 to 4 gives
     * empty criteria and adds no terms controls at all.
     */
    int migrationCheckResult = 1;
    private boolean isEU = false;
    private String currentEmail = "";
    private String sessionToken = "";
    private ResolveCallback<String> resolveCallback;

    /**
     * Sets the fields directly on the new instance, before it is shown. None of the values is
     * checked here: the email and token are passed on unchanged at submit, and a null callback is
     * tolerated later.
     */
    public static TVBID_V3MigrationTermsCheckingFragment newInstance(String email, int migrationCheckResult, boolean isEU, String sessionToken, ResolveCallback<String> resolveCallback) {
        TVBID_V3MigrationTermsCheckingFragment fragment = new TVBID_V3MigrationTermsCheckingFragment();
        fragment.migrationCheckResult = migrationCheckResult;
        fragment.isEU = isEU;
        fragment.currentEmail = email;
        fragment.resolveCallback = resolveCallback;
        fragment.sessionToken = sessionToken;
        return fragment;
    }

    /**
     * Returns the consent keys that must be opted in for this region and result. For the EU,
     * results 1 and 2 require three keys and results 3 and 4 require two. Outside the EU, results
     * 1 to 3 require three keys and result 4 requires two. Example: isEU false with result 4 gives
     * {"acceptance_of_tos", "acceptance_of_pics"}. Any other result leaves the empty array, which
     * lets every submission pass notPassingCriteria.
     */
    private String[] getCriteria() {
        String[] criteria = new String[0];
        if (isEU) {
            switch (migrationCheckResult) {
                case 1:
                    criteria = new String[]{
                            "acceptance_of_tos",
                            "acceptance_of_privacy_notice", "acceptance_of_app_privacy_notice",
                    };
                    break;
                case 2:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_privacy_notice",
                            "acceptance_of_app_privacy_notice",
                    };
                    break;
                case 3:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_privacy_notice",
                    };
                    break;
                case 4:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_privacy_notice",
                    };
                    break;
            }
        } else {
            switch (migrationCheckResult) {
                case 1:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_pics", "acceptance_of_app_pics",
                    };
                    break;
                case 2:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_pics", "acceptance_of_app_pics",
                    };
                    break;
                case 3:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_pics", "acceptance_of_app_pics",
                    };
                    break;
                case 4:
                    criteria = new String[]{
                            "acceptance_of_tos", "acceptance_of_pics",
                    };
                    break;
            }
        }
        return criteria;
    }

    /**
     * Stops at the first required key that TVBID_Utils.requestNotOptedIn reports as not opted in.
     * It returns false only when every key passes, and also when the criteria array is empty.
     */
    private boolean notPassingCriteria(JSONObject jsonObject) throws JSONException {
        String[] criteria = getCriteria();
        for (String requiredKey : criteria) {
            if (TVBID_Utils.requestNotOptedIn(jsonObject, requiredKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void tvbid_submitButton() {
        try {
            // The same JSONObject is both checked and handed unchanged to the next fragment, so
            // the verification step receives exactly the consents validated here.
            JSONObject jsonObject = getSubmitParam();
            if (notPassingCriteria(jsonObject)) {
                // Returns before starting the next fragment, so the user stays on this screen to
                // tick the required boxes.
                showAlert(getString(R.string.bbcl_register_error_agree_terms_message));
                return;
            }
            // On a result, pop() removes this screen first and the result is then forwarded; a
            // null callback simply skips the forwarding.
            TVBID_V3EmailVerificationFragment fragment = TVBID_V3EmailVerificationFragment.getInstance(jsonObject, currentEmail, sessionToken, result -> {
                pop();
                if (resolveCallback != null) {
                    resolveCallback.resolve(result);
                }
            });
            start(fragment);
        } catch (JSONException e) {
            ExceptionLogWrapper.log(e);
        }
    }

    @Override
    protected void updateView() {
        // Picks the layout by region; each branch then switches on migrationCheckResult.
        if (isEU)
            addViewForEU();
        else
            addViewForNonEU();
    }

    private void addViewForEU() {
        // Fetches the same key list that notPassingCriteria checks on submit and passes it to the
        // main checkbox for every case below.
        String[] criteria = getCriteria();
        // Cases are written in the order 1, 3, 2, 4. The switch behaves the same in any order, but
        // each case must keep its own texts.
        switch (migrationCheckResult) {
            case 1:
                // The clickable texts and the listener array are parallel: the listener at index i
                // handles the i-th clickable text, so both arrays must keep the same length and
                // order (five each here).
                addTNCCheckbox(getString(R.string.tvbid_v3_migration_terms_accepted_none),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvbid_eu_pn),
                                getString(R.string.tvbid_clickable_anywhere_eu_pn),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                                getString(R.string.tvbid_clickable_tvbanywhere_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> showAnywherePN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://plus.streaming.example"),
                        }, criteria);
                // EU result 1 adds two channel groups, one keyed app_* and one keyed tvb_member_*.
                // Every channel starts ticked (true), and none of these keys is in the criteria,
                // so unticking them never blocks submit.
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_anywhere_eu_v3_migration_terms_accepted_none_mc_channel),
                        new String[]{getString(R.string.tvbid_bold_tvb_anywhere_mc)},
                        null,null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[] {"app_push_notification", "app_email", "app_sms",},
                        new Boolean[] {true, true, true});
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_tvbid_eu_v3_migration_terms_accepted_none_mc_channel),
                        new String[]{getString(R.string.tvbid_bold_tvb_group_mc)},
                        null,null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[]{"tvb_member_push_notification", "tvb_member_email", "tvb_member_sms",},
                        new Boolean[] {true, true, true});
                // Footer with two mail links; again the clickable texts and listeners pair up by
                // index.
                addTNCTextView(getString(R.string.tvbid_tvbid_anywhere_v3_migration_terms_opt_out_mc_footer),
                        null,
                        new String[] {
                                getString(R.string.tvbid_clickable_tvb_info),
                                getString(R.string.tvbid_clickable_anywhere_cs),
                        },
                        new View.OnClickListener[] {
                                view -> TVBID_Utils.sendEmail(getActivity(), "info@broadcaster.example"),
                                view -> TVBID_Utils.sendEmail(getActivity(), "cs@streaming.example"),
                        });
                break;
            // EU result 3 drops the app privacy-notice link, leaving three clickables and three
            // listeners, and matches its two-key criteria.
            case 3:
                addTNCCheckbox(
                        getString(R.string.tvbid_tvbid_anywhere_eu_v3_migration_terms_accepted_anywhere_pn),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvbid_eu_pn),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                        }, criteria);
                // Same two channel groups as result 1, with the header text for this result.
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_anywhere_eu_v3_migration_terms_accepted_anywhere_pn_mc_channel),
                        new String[]{getString(R.string.tvbid_bold_tvb_anywhere_mc)},
                        null,null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[] {"app_push_notification", "app_email", "app_sms",},
                        new Boolean[] {true, true, true});
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_tvbid_eu_v3_migration_terms_accepted_anywhere_pn_mc_channel),
                        new String[]{getString(R.string.tvbid_bold_tvb_group_mc)},
                        null,null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[]{"tvb_member_push_notification", "tvb_member_email", "tvb_member_sms",},
                        new Boolean[] {true, true, true});
                addTNCTextView(getString(R.string.tvbid_tvbid_anywhere_v3_migration_terms_opt_out_mc_footer),
                        null,
                        new String[] {
                                getString(R.string.tvbid_clickable_tvb_info),
                                getString(R.string.tvbid_clickable_anywhere_cs),
                        },
                        new View.OnClickListener[] {
                                view -> TVBID_Utils.sendEmail(getActivity(), "info@broadcaster.example"),
                                view -> TVBID_Utils.sendEmail(getActivity(), "cs@streaming.example"),
                        });
                break;
            // EU result 2 shows the full five-link checkbox, like result 1, but adds only the
            // app_* channel group.
            case 2:
                addTNCCheckbox(getString(R.string.tvbid_tvbid_anywhere_eu_v3_migration_terms_accepted_anywhere_mc),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvbid_eu_pn),
                                getString(R.string.tvbid_clickable_anywhere_eu_pn),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                                getString(R.string.tvbid_clickable_tvbanywhere_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> showAnywherePN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://plus.streaming.example"),
                        }, criteria);
                // Only the app_* channel keys appear here, and they default to ticked.
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_anywhere_eu_v3_migration_terms_accepted_none_mc_channel),
                        new String[]{getString(R.string.tvbid_tvbid_anywhere_eu_v3_migration_terms_accepted_anywhere_mc_mc_channels)},
                        null, null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[]{"app_push_notification", "app_email", "app_sms",},
                        new Boolean[]{true, true, true});
                // A single-link footer, because the one channel group shown needs only one contact
                // address.
                addTNCTextView(getString(R.string.tvbid_tvbid_v3_migration_terms_opt_out_mc_footer),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_info),
                        },
                        new View.OnClickListener[]{
                                view -> TVBID_Utils.sendEmail(getActivity(), "info@broadcaster.example"),
                        });
                break;
            // EU result 4 mirrors result 3's three links but adds only the tvb_member_* channel
            // group.
            case 4:
                addTNCCheckbox(getString(R.string.tvbid_tvbid_eu_v3_migration_terms_accepted_anywhere_pn_and_mc),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvbid_eu_pn),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                        }, criteria);
                // Member channel keys default to ticked, the same as in results 1 and 3.
                addTNCCheckboxGroup(true,
                        getString(R.string.tvbid_tvbid_eu_v3_migration_terms_accepted_anywhere_pn_mc_channel),
                        new String[]{getString(R.string.tvbid_bold_tvb_group_mc)},
                        null,null, new String[]{
                                getString(R.string.tvbid_push_notification), getString(R.string.tvbid_email), getString(R.string.tvbid_sms),
                        }, new String[]{"tvb_member_push_notification", "tvb_member_email", "tvb_member_sms",},
                        new Boolean[] {true, true, true});
                // Same single-link footer text as result 2.
                addTNCTextView(getString(R.string.tvbid_tvbid_v3_migration_terms_opt_out_mc_footer),
                        null,
                        new String[] {
                                getString(R.string.tvbid_clickable_tvb_info),
                        },
                        new View.OnClickListener[] {
                                view -> TVBID_Utils.sendEmail(getActivity(), "info@broadcaster.example"),
                        });
                break;
        }
    }

    /**
     * Non-EU layouts add three parts in order: the main checkbox with the criteria, a detail text
     * whose second argument lists bold fragments, and an unticked news group.
     */
    private void addViewForNonEU() {
        String[] criteria = getCriteria();
        switch (migrationCheckResult) {
            case 1:
                // Five clickables, each matched by index to its listener; the pics links open the
                // same pages as the EU notices, with the region passed through isEU.
                addTNCCheckbox(getString(R.string.tvbid_v3_migration_terms_accepted_none),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_tvb_anywhere_pic),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                                getString(R.string.tvbid_clickable_tvbanywhere_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> showAnywherePN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://plus.streaming.example"),
                        }, criteria);
                // The detail text repeats both pics links. Its listeners array must stay aligned
                // with the two clickable strings.
                addTNCTextView(getString(R.string.tvbid_v3_migration_terms_accepted_none_details_mc),
                        new String[]{getString(R.string.tvbid_bold_tvb_member_anywhere_mc)},
                        new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_tvb_anywhere_pic),
                        },
                        new View.OnClickListener[]{view -> showTVBPN(), view -> showAnywherePN()});
                // The first argument is false here, where the EU groups pass true. The news keys
                // default to unticked (false) and are not in the criteria, so they are optional.
                addTNCCheckboxGroup(false,
                        getString(R.string.tvbid_tvbid_anywhere_mc_checkbox_header),
                        null, null,
                        null, new String[] {
                                getString(R.string.tvbid_tvbid_mc_checkbox), getString(R.string.tvbid_anywhere_mc_checkbox),
                        }, new String[] {"acceptance_of_news", "acceptance_of_app_news",}, new Boolean[] {false, false});
                break;
            // Non-EU result 2 still requires the app pics key in getCriteria, and the checkbox
            // links the app privacy policy through showAnywherePN.
            case 2:
                addTNCCheckbox(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_mc),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_anywhere_privacy_policy),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                                getString(R.string.tvbid_clickable_tvbanywhere_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> showAnywherePN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://plus.streaming.example"),
                        }, criteria);
                addTNCTextView(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_mc_details_mc),
                        new String[]{getString(R.string.tvbid_bold_tvbid_mc)},
                        new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                        },
                        new View.OnClickListener[]{view -> showTVBPN()});
                // Only the acceptance_of_news key is offered; its single-element Boolean array
                // must match the single key.
                addTNCCheckboxGroup(false,
                        getString(R.string.tvbid_tvbid_anywhere_mc_checkbox_header),
                        null, null,
                        null, new String[] {
                                getString(R.string.tvbid_tvbid_mc_checkbox),
                        }, new String[] {"acceptance_of_news",}, new Boolean[] {false,});
                break;
            case 3:
                // In this case the app privacy-policy link comes last among the clickables, so its
                // listener is also last to keep the index pairing.
                addTNCCheckbox(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_pn),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                                getString(R.string.tvbid_clickable_anywhere_privacy_policy),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                                view -> showAnywherePN(),
                        }, criteria);
                // Two clickables paired with two listeners, in the same order as the strings.
                addTNCTextView(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_pn_details_mc),
                        new String[]{getString(R.string.tvbid_bold_tvb_anywhere_mc)},
                        new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_anywhere_privacy_policy),
                        },
                        new View.OnClickListener[]{view -> showTVBPN(), view -> showAnywherePN()});
                // Offers both news keys, unticked, as in result 1.
                addTNCCheckboxGroup(false,
                        getString(R.string.tvbid_tvbid_anywhere_mc_checkbox_header),
                        null, null,
                        null, new String[] {
                                getString(R.string.tvbid_tvbid_mc_checkbox), getString(R.string.tvbid_anywhere_mc_checkbox),
                        }, new String[] {"acceptance_of_news", "acceptance_of_app_news",}, new Boolean[] {false, false});
                break;
            case 4:
                // Non-EU result 4 requires only two keys, so the checkbox shows three links and no
                // app privacy link.
                addTNCCheckbox(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_pn_and_mc),
                        null, new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_toc),
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                                getString(R.string.tvbid_clickable_tvb_dot_com),
                        },
                        new View.OnClickListener[] {
                                view -> showTNC(),
                                view -> showTVBPN(),
                                view -> TVBID_Utils.goToWebsite(getActivity(), "https://www.broadcaster.example"),
                        }, criteria);
                addTNCTextView(getString(R.string.tvbid_v3_migration_terms_accepted_anywhere_pn_and_mc_details_mc),
                        new String[]{getString(R.string.tvbid_bold_tvbid_mc)},
                        new String[]{
                                getString(R.string.tvbid_clickable_tvb_member_pic),
                        },
                        new View.OnClickListener[]{view -> showTVBPN()});
                // A single optional news key, unticked by default.
                addTNCCheckboxGroup(false,
                        getString(R.string.tvbid_tvbid_anywhere_mc_checkbox_header),
                        null, null,
                        null, new String[] {
                                getString(R.string.tvbid_tvbid_mc_checkbox),
                        }, new String[] {"acceptance_of_news",}, new Boolean[] {false,});
                break;
        }
    }

    /**
     * Passes the region flag to the base method, so the EU or non-EU version of the notice is
     * shown.
     */
    private void showTVBPN() {
        super.showTVBPN(this.isEU);
    }
    /**
     * Delegates to showLocalAppPN with the same region flag, which every app privacy link in both
     * layouts uses.
     */
    private void showAnywherePN() {
        super.showLocalAppPN(isEU);
    }
}
