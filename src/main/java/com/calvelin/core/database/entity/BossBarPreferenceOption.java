/*
 * Maps one key/value option row. It holds no link to its parent; the parent's preference_id join
 * column ties the two together.
 */
package com.calvelin.core.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * One option of a legacy boss-bar preference.
 */
@Entity
public class BossBarPreferenceOption {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "option_key", nullable = false)
    private String optionKey;

    @Column(name = "option_value", nullable = false)
    private String optionValue;

    /**
     * Needed by JPA to build instances from rows.
     */
    protected BossBarPreferenceOption() {
    }

    public BossBarPreferenceOption(final String optionKey, final String optionValue) {
        this.optionKey = optionKey;
        this.optionValue = optionValue;
    }

    public String getOptionKey() {
        return this.optionKey;
    }

    public String getOptionValue() {
        return this.optionValue;
    }
}
