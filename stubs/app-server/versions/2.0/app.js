document.title = "Transportica Driver";
