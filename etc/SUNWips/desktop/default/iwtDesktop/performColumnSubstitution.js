function performColumnSubstitution(from, to) {
    while (from.options.length > 0) {
        var o = from.options[0];
        to.options[to.options.length] = new Option(o.text, o.value);
        from.options[0] = null;
    }
}
