package ir.pritevel.khaneyema.model;

import ir.pritevel.khaneyema.Price;

import java.io.Serializable;

/**
 * A row of the accounts table: an expense category (type 0), an income category (1) or an account
 * (2). Id 0 is the root (no parent) and -1 the "all" entry. A missing parent reads as the root.
 * The balance is computed, not stored.
 */
public class Account implements Serializable {

    private long id;
    private String name;
    private int type;
    private Account parent;
    private String color;
    private String iconName;
    private Price balance;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Account getParent() {
        if (parent == null)
            parent = new Account();
        return parent;
    }

    public void setParent(Account parent) {
        this.parent = parent;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Price getBalance() {
        return balance;
    }

    public void setBalance(Price balance) {
        this.balance = balance;
    }
}
