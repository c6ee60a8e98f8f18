package com.cydara.ott.overseas.global.ui.profile.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The Me and Account screens' profile edits: each one goes to the backend, which answers with the
 * changed profile (stored as the user by NetworkRepository).
 */
public class ProfileViewModel extends ViewModel {

    public LiveData<ObjectResponse> updateUserStatus(String status) {
        return update("personalStatus", status);
    }

    public LiveData<ObjectResponse> updateContactEmail(String contactEmail) {
        return update("contactEmail", contactEmail);
    }

    /** gender is the backend's value: "male", "female" or "other". */
    public LiveData<ObjectResponse> updateUserGender(String gender) {
        return update("gender", gender);
    }

    public LiveData<ObjectResponse> updateUserBirth(String month, String year) {
        Map<String, String> fields = new HashMap<>();
        fields.put("monthOfBirth", month);
        fields.put("yearOfBirth", year);
        return NetworkRepository.getInstance().updateUserProfile(fields);
    }

    public LiveData<ObjectResponse> updateUserBackImage(String path) {
        return NetworkRepository.getInstance().uploadProfileImage("profileFullBackground", path);
    }

    /** The avatar the app shows is the thumbnail, so the compressed copy is what is uploaded. */
    public LiveData<ObjectResponse> updateUserProfileImage(String path, String compressedPath) {
        return NetworkRepository.getInstance().uploadProfileImage("profileThumbnailImage", compressedPath);
    }

    private LiveData<ObjectResponse> update(String field, String value) {
        Map<String, String> fields = new HashMap<>();
        fields.put(field, value);
        return NetworkRepository.getInstance().updateUserProfile(fields);
    }
}
