package measurement.requests

// The request types of the measurement API (androidx.privacysandbox.ads.adservices).

typealias AttributionRequest = androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest

typealias DeletionRequest = androidx.privacysandbox.ads.adservices.measurement.DeletionRequest

typealias WebSourceRequest = androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest

typealias WebTriggerRequest = androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
