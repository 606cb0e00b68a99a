/*
 * Maps an HTTP status to the gRPC status code and its numeric wire value. Any 2xx status counts as
 * success, a few error statuses map to specific codes, and everything else falls back to UNKNOWN.
 */
package org.mockserver.grpc;

/**
 * Maps HTTP statuses to gRPC status codes, as gRPC's HTTP-to-gRPC table does.
 */
public class GrpcStatusMapper {

    public enum GrpcStatusCode {
        OK(0), UNKNOWN(2), DEADLINE_EXCEEDED(4), PERMISSION_DENIED(7), UNIMPLEMENTED(12), INTERNAL(13), UNAVAILABLE(14), UNAUTHENTICATED(16);

        private final int value;

        GrpcStatusCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static GrpcStatusCode fromHttpStatus(int statusCode) {
        // Integer division sends every 2xx to OK; for example, 204 / 100 == 2. Unlisted statuses
        // such as 500 fall to UNKNOWN (2).
        return statusCode / 100 == 2 ? GrpcStatusCode.OK : switch (statusCode) {
            case 400 -> GrpcStatusCode.INTERNAL;
            case 401 -> GrpcStatusCode.UNAUTHENTICATED;
            case 403 -> GrpcStatusCode.PERMISSION_DENIED;
            case 404 -> GrpcStatusCode.UNIMPLEMENTED;
            case 429, 502, 503, 504 -> GrpcStatusCode.UNAVAILABLE;
            default -> GrpcStatusCode.UNKNOWN;
        };
    }
}
