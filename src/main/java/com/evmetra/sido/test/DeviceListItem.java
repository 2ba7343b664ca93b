/*
 * Holds one scanned device's name and address. Value equality over both fields lets
 * BluetoothLeManager's ArrayList.contains check skip devices it already listed.
 */
package com.evmetra.sido.test;

public class DeviceListItem {
    // Class for Device List View Item
    private String m_name;
    private String m_address;

    public DeviceListItem(String name, String address) {
        m_name = name;
        m_address = address;
    }


    public String get_name() {
        return m_name;
    }

    /**
     * Setters change the values equals and hashCode use, so editing an item already in a list
     * changes what later contains checks match.
     */
    public void set_name(String name){
        m_name = name;
    }

    public String get_address() {
        return m_address;
    }

    public void set_address(String address){
        m_address = address;
    }

    // Items with the same name and address count as the same device
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeviceListItem)) return false;
        DeviceListItem item = (DeviceListItem) other;
        // Null-safe: two null names, or two null addresses, count as equal.
        return (m_name == null ? item.m_name == null : m_name.equals(item.m_name))
                && (m_address == null ? item.m_address == null : m_address.equals(item.m_address));
    }

    @Override
    public int hashCode() {
        int result = m_name == null ? 0 : m_name.hashCode();
        // Computed as 31 times the name hash plus the address hash, with null as 0, so an item
        // with both fields null hashes to 0.
        return 31 * result + (m_address == null ? 0 : m_address.hashCode());
    }
}
