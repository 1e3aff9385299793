// Stand-in for the Confluence host API: the cloud-migration gateway; keeps the app data sent to it, per transfer and label.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCloudMigrationGateway {
    private final List<ContainerV1> containers;
    private final Map<String, Map<String, String>> mappings;
    private final Map<String, ByteArrayOutputStream> appData = new ConcurrentHashMap<>();

    // The migration's scope: its containers and, per namespace (e.g. "confluence:page"), the server-to-cloud id mappings.
    public AppCloudMigrationGateway(List<ContainerV1> containers, Map<String, Map<String, String>> mappings) {
        this.containers = containers;
        this.mappings = mappings;
    }

    /**
     * transferId and type are ignored here; the host gives only the containers of that transfer
     * and type.
     */
    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        return new PaginatedContainers(containers, pageSize);
    }

    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        return new PaginatedMapping(mappings.getOrDefault(namespace, Collections.emptyMap()), pageSize);
    }

    public OutputStream createAppData(String transferId, String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        appData.put(transferId + "/" + label, out);
        return out;
    }

    /** The labels of the app data sent for a transfer. */
    public List<String> getAppDataLabels(String transferId) {
        List<String> labels = new ArrayList<>();
        for (String key : appData.keySet()) {
            if (key.startsWith(transferId + "/")) {
                labels.add(key.substring(transferId.length() + 1));
            }
        }
        Collections.sort(labels);
        return labels;
    }

    public byte[] getAppData(String transferId, String label) {
        ByteArrayOutputStream out = appData.get(transferId + "/" + label);
        return out == null ? null : out.toByteArray();
    }
}
