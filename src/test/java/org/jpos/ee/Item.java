package org.jpos.ee;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** The one small entity of the tests' H2 database. */
@Entity
public class Item {
    /**
     * Generated on save; the tests set it only to build a detached copy.
     */
    @Id
    @GeneratedValue
    public Long id;
    public String name;
}
