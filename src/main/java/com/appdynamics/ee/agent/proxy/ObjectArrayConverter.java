/*
 * Builds both lookup tables once, in the static initializer. Enum values that are not listed keep
 * 0, so they match no numbered case.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

/**
 * Maps the call element and bound parameter protobuf types to the case numbers of TransactionMatchCriteria's switches.
 */
final class ObjectArrayConverter {
    static final int[] callTypeIndex = new int[PHPAgentProtobufs.CallElement.Type.values().length];
    static final int[] boundParamsTypeIndex = new int[PHPAgentProtobufs.BoundParameters.Type.values().length];

    static {
        // The order of this array sets the case numbers: position i gets i + 1, so PHP_INTERNAL is
        // 1, JS is 11 and PY is 12. Inserting a type shifts every case after it.
        PHPAgentProtobufs.CallElement.Type[] callTypes = {
            PHPAgentProtobufs.CallElement.Type.PHP_INTERNAL, PHPAgentProtobufs.CallElement.Type.POPO,
            PHPAgentProtobufs.CallElement.Type.SYMFONY, PHPAgentProtobufs.CallElement.Type.DRUPAL,
            PHPAgentProtobufs.CallElement.Type.ZEND, PHPAgentProtobufs.CallElement.Type.CAKEPHP,
            PHPAgentProtobufs.CallElement.Type.PHP_HTTP, PHPAgentProtobufs.CallElement.Type.WORDPRESS,
            PHPAgentProtobufs.CallElement.Type.CODEIGNITER, PHPAgentProtobufs.CallElement.Type.FUELPHP,
            PHPAgentProtobufs.CallElement.Type.JS, PHPAgentProtobufs.CallElement.Type.PY
        };
        for (int i = 0; i < callTypes.length; i++) {
            callTypeIndex[callTypes[i].ordinal()] = i + 1;
        }
        // Bound parameter types are numbered by hand from 1 to 3; any other type stays 0.
        boundParamsTypeIndex[PHPAgentProtobufs.BoundParameters.Type.SUBSTITUTED.ordinal()] = 1;
        boundParamsTypeIndex[PHPAgentProtobufs.BoundParameters.Type.POSITIONAL.ordinal()] = 2;
        boundParamsTypeIndex[PHPAgentProtobufs.BoundParameters.Type.OCI_NAMED.ordinal()] = 3;
    }

    private ObjectArrayConverter() {
    }
}
