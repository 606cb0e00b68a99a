package org.mockserver.grpc;

/**
 * Stand-in for the larger server's gRPC descriptor store, which nothing here reads.
 */
public class GrpcProtoDescriptorStore {
}
