package com.cydara.ott.overseas.global.enums;

/**
 * The profile images a user can change.
 */
public enum ImageType {
    Avatar, Background
}
