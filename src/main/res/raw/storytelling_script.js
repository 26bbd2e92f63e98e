// Added to every reader page: marks the page as shown by the reader.
document.documentElement.setAttribute("data-storytelling", "true");
