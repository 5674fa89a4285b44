/*
 * Maps one row of the VERSION table to a major and minor number, both columns forming a composite
 * primary key; the nested VersionDAO_PK is the id class JPA uses to hold such a key.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.persistence.api.IVersionDAO;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * 
 * Database access object for version information.
 * 
 * 
 */
@Entity
@Table(name = "VERSION")
@IdClass(VersionDAO.VersionDAO_PK.class)
public class VersionDAO implements Serializable, IVersionDAO {

    /**
     * Id annotations sit on fields, so JPA reads and writes these fields directly; a row with
     * MAJOR 3 and MINOR 1 has the key (3, 1).
     */
    @Id
    @Column(name = "MAJOR")
    private int fMajor;

    @Id
    @Column(name = "MINOR")
    private int fMinor;

    /**
     * 
     * {@inheritDoc}
     * 
     * @see com.obbebex.tessy.model.persistence.api.IVersionDAO#getMajor()
     */
    @Override
    public int getMajor() {
        return fMajor;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see com.obbebex.tessy.model.persistence.api.IVersionDAO#getMinor()
     */
    @Override
    public int getMinor() {
        return fMinor;
    }

    /**
     * Its getters and setters name the properties fMajor and fMinor, matching the entity's id
     * fields as IdClass requires.
     */
    public static class VersionDAO_PK implements Serializable {

        private int fMajor;
        private int fMinor;

        public int getfMajor() {
            return fMajor;
        }

        public int getfMinor() {
            return fMinor;
        }

        public void setfMajor(int fMajor) {
            this.fMajor = fMajor;
        }

        public void setfMinor(int fMinor) {
            this.fMinor = fMinor;
        }

    }

}
