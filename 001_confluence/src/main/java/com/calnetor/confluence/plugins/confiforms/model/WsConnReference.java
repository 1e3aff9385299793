/*
 * Identifies a web-service connection by its configuration id and service URL. Instances are
 * immutable and compare by both values, null-safe, so they can serve as map keys or set members.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.io.Serializable;

public class WsConnReference implements Serializable {

    private final String serviceUrl;
    private final String wsConfigId;

    /**
     * The parameter order is id first and then URL; create keeps the same order.
     */
    private WsConnReference(String wsConfigId, String serviceUrl) {
        this.serviceUrl = serviceUrl;
        this.wsConfigId = wsConfigId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getWsConfigId() {
        return wsConfigId;
    }

    public static WsConnReference create(String wsConfigId, String serviceUrl) {
        return new WsConnReference(wsConfigId, serviceUrl);
    }

    @Override
    public String toString() {
        return "WsConnReference{" +
                "serviceUrl='" + serviceUrl + '\'' +
                ", wsConfigId='" + wsConfigId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WsConnReference that = (WsConnReference) o;

        if (serviceUrl != null ? !serviceUrl.equals(that.serviceUrl) : that.serviceUrl != null) return false;
        return wsConfigId != null ? wsConfigId.equals(that.wsConfigId) : that.wsConfigId == null;
    }

    /**
     * Combines the two hashes as 31 * h(serviceUrl) + h(wsConfigId), with null counting as 0, so
     * two nulls hash to 0 and stay consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = serviceUrl != null ? serviceUrl.hashCode() : 0;
        result = 31 * result + (wsConfigId != null ? wsConfigId.hashCode() : 0);
        return result;
    }
}
