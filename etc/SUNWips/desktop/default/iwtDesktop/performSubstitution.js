function performSubstitution(from, to) {
    for (var i = 0; i < from.options.length; ) {
        var o = from.options[i];
        if (o.selected) {
            to.options[to.options.length] = new Option(o.text, o.value);
            from.options[i] = null;
        } else {
            i++;
        }
    }
}
