function openUrlInParent(url) {
    if (window.opener && !window.opener.closed) {
        window.opener.location.href = url;
        window.opener.focus();
    } else {
        window.open(url);
    }
}
