function openFrontPage() {
    location.href = "[url:/DesktopServlet]";
}
